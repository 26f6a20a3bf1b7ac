/*
 * Calibration values for one item; construction resets a non-finite or negative vref and a
 * negative sample count to zero.
 */
package org.dallenor.dynatrade.pricing;

record ItemCalibrationState(double smoothedObservedVref, long sampleCount, long lastUpdatedCycle) {

    ItemCalibrationState {
        if (!Double.isFinite(smoothedObservedVref) || smoothedObservedVref < 0.0D) {
            smoothedObservedVref = 0.0D;
        }
        if (sampleCount < 0L) {
            sampleCount = 0L;
        }
    }
}
