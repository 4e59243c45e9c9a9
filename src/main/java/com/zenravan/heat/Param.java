/*
 * Describes one parameter with a fixed min–max range and a current value held normalized to 0..1,
 * plus a static registry of all parameters installed by setParams. Lookups by key or index go
 * through that registry. An index outside it yields a shared fallback parameter instead of
 * throwing. count is 0 until setParams is called, so before then every index is invalid.
 */
package com.zenravan.heat;

public class Param {

    private static final Param defaultParam = new Param("Osc0", "Vol", "Param_Osc0Vol", 0, 1, 0.7f, 0);
    private final String name, shortName, key;
    private static Param[] params;

    private final float minValue;
    private final float maxValue;
    private final float range, invRange;
    private final float initValue;
    private final float defaultValue;
    private final Boolean centered;

    private float normalized;

    public Param(String name, String shortName, String key, float minValue, float maxValue, float initValue, float defaultValue) {
        this.name = name;
        this.shortName = shortName;
        this.key = key;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.initValue = initValue;
        this.defaultValue = defaultValue;
        // Centered when min and max cancel to within 0.01, e.g. -12 and 12.
        this.centered = Math.abs(this.minValue + this.maxValue) < 0.01f;
        this.range = maxValue - minValue;
        this.invRange = 1 / this.range;

        // Linear mapping: on -12..12 an initValue of 6 gives (6 + 12) / 24 = 0.75.
        this.normalized = normalize(initValue);
    }

    // TODO: Hashmap?
    public static int indexOf(String key) {
        // Linear scan over the registry; gives -1 when the key is absent or no registry is set.
        for (int i = 0; i < count(); i++) {
            if (get(i).getKey().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    public static Boolean isValidIndex(int index) {
        return index >= 0 && index < count();
    }

    public static void setParams(Param[] params) {
        Param.params = params;
    }

    public static Param get(int index) {
        return isValidIndex(index) ? params[index] : defaultParam;
    }

    public static int count() {
        return params != null ? params.length : 0;
    }

    public float denormalize(float n) {
       return getMin() + range * n;
    }

    public Boolean isCentered() {
        return centered;
    }

    public float normalize(float x) {
        return (x - getMin()) * invRange;
    }

    public String getName() { return shortName; }

    public String getKey() {
        return key;
    }

    /**
     * The value is stored as given, with no clamping; getValue maps it back, e.g. 0.75 on -12..12
     * gives 6.
     */
    public void setNormalized(float value) { this.normalized = value; }

    public float getMin() { return minValue; }

    public float getMax() {
        return maxValue;
    }

    public float getDefaultValue() {
        return defaultValue;
    }

    public float getNormalized() { return normalized; }

    public float getValue() { return denormalize(getNormalized()); }
}
