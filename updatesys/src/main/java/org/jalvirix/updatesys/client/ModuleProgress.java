/*
 * Tracks progress as a fraction from 0 to 1 built from nested steps. setStepVolume opens a step
 * covering a share of the range still left, and setStepValue moves within that step. Each new
 * value is pushed to forwarder progresses as their step value, and step IDs are passed on as well.
 * A lock makes the setters ignore calls, while a separate lock blocks only new steps. A
 * synchronized list carries attached data objects.
 */
package org.jalvirix.updatesys.client;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ModuleProgress {
    private double  value;
    private double  stepVolume;
    private double  startValue;
    private boolean indeterminated;
    private long    starttime;

    public boolean isIndeterminated() {
        return indeterminated;
    }

    /**
     * Blocks only setStepVolume, so a running step cannot be replaced while its value still moves.
     */
    private boolean stepVolumeLocked = false;

    /**
     * When set, setStepValue, setIndeterminated, setStepVolume and setStepID return without
     * effect.
     */
    private boolean locked           = false;

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    private double stepValue = 0;
    private Object stepID;

    public ModuleProgress() {
        reset();

    }

    /**
     * This constructor does not call reset, so starttime stays 0 until setStepVolume or reset
     * runs.
     */
    public ModuleProgress(ModuleProgress... fordwarder) {
        this.forwarder = fordwarder;
    }

    public void fillStep() {
        setStepValue(1);
    }

    public double getValue() {
        // -1 signals an unknown amount.
        return this.indeterminated ? -1 : value;
    }

    /**
     * While locked, only startValue, stepVolume and starttime are reset; value and indeterminated
     * stay as they were.
     */
    public void reset() {
        setIndeterminated(false);
        this.startValue = 0;
        this.stepVolume = 0;
        this.starttime = System.currentTimeMillis();
        setStepValue(0);
    }

    public void setIndeterminated(boolean b) {
        if (isLocked()) return;
        this.indeterminated = b;
    }

    public void setStepValue(double v) {
        if (isLocked()) return;
        // Clamped at 1 only; negative values pass through.
        v = Math.min(v, 1);
        stepValue = v;
        setIndeterminated(false);
        // A step covers stepVolume of what remains above startValue: with startValue 0.5,
        // stepVolume 0.4 and v 0.5, pre is 0.2 and value is 0.6, and v 1 reaches 0.7.
        double pre = ((1.0d - startValue) * stepVolume) / 1.0d;
        value = startValue + (pre * v);
        if (forwarder != null) {
            for (final ModuleProgress mp : forwarder) {
                // Forwarders take this overall value as their own step value and map it into their
                // current step.
                mp.setStepValue(value);
            }
        }

    }

    private ModuleProgress[] forwarder;

    /**
     * Same formula as setStepValue, but no state is changed.
     */
    private double calculateValue(double stepValue, double startValue, double stepVolume) {
        stepValue = Math.min(stepValue, 1);
        double pre = ((1.0d - startValue) * stepVolume) / 1.0d;
        return startValue + (pre * stepValue);
    }

    public double getStepValue() {
        return stepValue;
    }

    public void setStepValue(long value, long total) {
        if (isLocked()) return;
        // A total of 0 gives infinity, which is clamped to 1, or NaN when value is also 0.
        this.setStepValue(((double) value) / total);
    }

    public long getEta() {
        final double speed = getSpeed();
        // NaN when no time has passed yet
        if (!(speed > 0)) return -1;

        // Distance left to the end of the current step: with start 0.5, volume 0.4 and value 0.6
        // it is 0.1.
        final double vol = (startValue + ((1.0d - startValue) * stepVolume)) - value;

        // Speed is measured per second, so the ETA is in seconds.
        return (long) (vol / speed);
    }

    public double getSpeed() {
        final long ms = System.currentTimeMillis() - starttime;
        // Fraction gained since starttime, per second.
        return ((value - startValue) * 1000d) / ms;
    }

    public void setStepVolume(double stepVolume) {
        if (isLocked()) return;
        if (isStepVolumeLocked()) return;
        this.starttime = System.currentTimeMillis();
        setIndeterminated(false);
        this.stepVolume = stepVolume;
        // The new step starts where the last one ended; startValue must be set before
        // setStepValue(0), or value would fall back to the old start.
        startValue = value;
        setStepValue(0);
    }

    public void setStartValue(double startValue) {
        this.startValue = startValue;
    }

    public void setStepVolumeLocked(boolean b) {
        this.stepVolumeLocked = b;
    }

    public boolean isStepVolumeLocked() {
        return stepVolumeLocked;
    }

    public void setStepID(Object stepIdentifier) {
        if (isLocked()) return;
        this.stepID = stepIdentifier;
        if (forwarder != null) {
            for (final ModuleProgress mp : forwarder) {
                mp.setStepID(stepIdentifier);
            }
        }
    }

    public Object getStepID() {
        return stepID;
    }

    private LinkedList<Object> data = new LinkedList<Object>();

    public List<Object> getData() {
        synchronized (data) {
            // Returns a copy taken under the lock, so callers can iterate while others add or
            // remove data.
            return new ArrayList<Object>(data);
        }
    }

    public void removeData(Object data) {
        synchronized (this.data) {
            this.data.remove(data);
        }
    }

    public void addData(Object data) {
        synchronized (this.data) {
            this.data.add(data);
        }

    }
}
