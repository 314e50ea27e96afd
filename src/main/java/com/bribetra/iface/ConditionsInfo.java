/*
 * Read-only holder for one evaluated condition, filled field by field from the native conditions
 * struct by Face's evaluateConditions methods.
 */
package com.bribetra.iface;

public class ConditionsInfo {
    /**
     * Flags stay as native ints; isEvaluated() and isRaw() return true only for exactly 1, so 2
     * reads false.
     */
    private int isEvaluated, attributeId, isRaw;
    private float value, rangeMin, rangeMax;

    /**
     * Package-private, so code outside this package cannot build one.
     */
    ConditionsInfo(int isEvaluated, int attributeId, float value, int isRaw, float rangeMin, float rangeMax) {
        this.isEvaluated = isEvaluated;
        this.attributeId = attributeId;
        this.value = value;
        this.isRaw = isRaw;
        this.rangeMin = rangeMin;
        this.rangeMax = rangeMax;
    }

    public boolean isEvaluated() {
        return isEvaluated == 1;
    }

    public int getAttributeId() {
        return attributeId;
    }

    public float getValue() {
        return value;
    }

    public boolean isRaw() {
        return isRaw == 1;
    }

    public float getRangeMin() {
        return rangeMin;
    }

    public float getRangeMax() {
        return rangeMax;
    }
}
