/*
 * Holds the description of a dialog to show on the client: a localized title, message, option
 * labels and button labels, an icon key, display flags, a timeout, a list of Execute entries and
 * two Condition objects, one governing whether the dialog is shown and one for validating the
 * response. It implements Storable and exposes plain getter and setter pairs, so a storage layer
 * can fill and read it by property. No method checks values or the relationships between fields.
 * Defaults come from the field initializers: showOk and blocking start true, showCancel,
 * alwaysOnTop and openMainGui start false, and defaultIndex and timeout start at -1.
 */
package org.jalvirix.updatesys.transport.exchange.dialog;

import java.util.List;

import org.jalvirix.moncompare.Condition;
import org.jalvirix.storage.Storable;
import org.jalvirix.txtresource.LocaleMap;
import org.jalvirix.updatesys.transport.exchange.signature.Signature;

public abstract class AbstractDialogDescription implements Storable {

    /**
     * Both conditions are public and also have getters and setters, so code may assign them
     * directly or through the setters; either route changes the same field.
     */
    public Condition         responseValidator;
    public Condition         showCondition;

    /**
     * Execute entries are typed objects here, while DialogResponse stores its execute list as raw
     * maps.
     */
    private List<Execute>    execute;
    private Signature        signature;
    private LocaleMap        title;

    private String           type;

    public List<Execute> getExecute() {
        return this.execute;
    }

    public void setExecute(List<Execute> execute) {
        this.execute = execute;
    }

    public Signature getSignature() {
        return this.signature;
    }

    public void setSignature(Signature signature) {
        this.signature = signature;
    }

    public LocaleMap getTitle() {
        return this.title;
    }

    public void setTitle(LocaleMap title) {
        this.title = title;
    }

    private boolean          alwaysOnTop = false;
    private boolean          openMainGui = false;

    private List<LocaleMap>  options;

    /**
     * DialogResponse has a field with the same name and the same get_id/set_id accessors.
     */
    private String           _id;

    public List<LocaleMap> getOptions() {
        return this.options;
    }

    public void setOptions(List<LocaleMap> options) {
        this.options = options;
    }

    public boolean isOpenMainGui() {
        return this.openMainGui;
    }

    public void setOpenMainGui(boolean openMainGui) {
        this.openMainGui = openMainGui;
    }

    public boolean isAlwaysOnTop() {
        return this.alwaysOnTop;
    }

    public void setAlwaysOnTop(boolean alwaysOnTop) {
        this.alwaysOnTop = alwaysOnTop;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String get_id() {
        return this._id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    /**
     * Starts at -1, the same initial value that DialogResponse uses for its chosen index.
     */
    private int       defaultIndex = -1;
    private LocaleMap message;
    private String    iconKey;
    private LocaleMap okButton;
    private LocaleMap cancelButton;

    public int getDefaultIndex() {
        return this.defaultIndex;
    }

    public void setDefaultIndex(int defaultIndex) {
        this.defaultIndex = defaultIndex;
    }

    public String getIconKey() {
        return this.iconKey;
    }

    public void setIconKey(String iconKey) {
        this.iconKey = iconKey;
    }

    public boolean isShowOk() {
        return this.showOk;
    }

    public void setShowOk(boolean showOk) {
        this.showOk = showOk;
    }

    public boolean isShowCancel() {
        return this.showCancel;
    }

    public void setShowCancel(boolean showCancel) {
        this.showCancel = showCancel;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isBlocking() {
        return this.blocking;
    }

    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    public LocaleMap getMessage() {
        return this.message;
    }

    public void setMessage(LocaleMap message) {
        this.message = message;
    }

    public LocaleMap getOkButton() {
        return this.okButton;
    }

    public void setOkButton(LocaleMap okButton) {
        this.okButton = okButton;
    }

    public LocaleMap getCancelButton() {
        return this.cancelButton;
    }

    public void setCancelButton(LocaleMap cancelButton) {
        this.cancelButton = cancelButton;
    }

    public Condition getResponseValidator() {
        return this.responseValidator;
    }

    /**
     * The parameter is named clientResponseValidator, but it is stored into responseValidator, the
     * field that getResponseValidator returns.
     */
    public void setResponseValidator(Condition clientResponseValidator) {
        this.responseValidator = clientResponseValidator;
    }

    public Condition getShowCondition() {
        return this.showCondition;
    }

    /**
     * Stores into showCondition; when this condition is evaluated is left to the caller.
     */
    public void setShowCondition(Condition clientShowCondition) {
        this.showCondition = clientShowCondition;
    }

    /**
     * These fields are declared after the accessors that use them. Java runs field initializers at
     * construction regardless of where the fields appear in the text, so a fresh instance already
     * reports these defaults.
     */
    private boolean showOk      = true;
    private boolean showCancel  = false;
    /**
     * Stays -1 unless setTimeout is called; nothing here gives the unit or checks for negative
     * values.
     */
    private int     timeout     = -1;
    private boolean blocking    = true;

}
