package org.jalvirix.install4j.updatesys;

/**
 * Progress of TestWebinstaller$2: the console progress of TestWebinstaller$1$1.
 */
class TestWebinstaller$2$1 extends TestWebinstaller$1$1 {

    TestWebinstaller$2$1(final TestWebinstaller$2 context) {
        super(context);
    }
}
