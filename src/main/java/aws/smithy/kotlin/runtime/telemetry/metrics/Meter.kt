/*
 * Declares the factory for metric instruments. Histograms and counters are recorded into directly
 * by callers. Asynchronous counters and gauges instead take a callback that supplies measurements,
 * and return a handle that deregisters that callback. Meter.None is a shared instance built from
 * AbstractMeter that does nothing.
 */
package aws.smithy.kotlin.runtime.telemetry.metrics

public interface Meter {
    public companion object {
        /**
         * Returns no-op implementation of a [Meter]
         */
        public val None: Meter = object : AbstractMeter() {}
    }

    /**
     * Units and description default to null, so only the name is required for any instrument.
     */
    public fun createLongHistogram(name: String, units: String? = null, description: String? = null): Histogram<Long>
    public fun createDoubleHistogram(name: String, units: String? = null, description: String? = null): Histogram<Double>
    public fun createMonotonicCounter(name: String, units: String? = null, description: String? = null): MonotonicCounter

    public fun createUpDownCounter(name: String, units: String? = null, description: String? = null): UpDownCounter

    /**
     * Register a callback that will be invoked to provide measurements.
     * @param name - the name of the measurements to be provided
     * @param callback - the callback to invoke when providing measurements
     * @param units - the units associated with this measurement
     * @param description - the description of this measurement
     * @return a handle which can be used to deregister the callback
     */
    public fun createAsyncUpDownCounter(
        name: String,
        callback: (AsyncMeasurement<Long>) -> Unit,
        units: String? = null,
        description: String? = null,
    ): AsyncMeasurementHandle
    /**
     * Same signature as createAsyncUpDownCounter: the callback fills an AsyncMeasurement of Long,
     * and the returned handle deregisters it. createDoubleGauge differs only in reporting Double
     * values.
     */
    public fun createLongGauge(
        name: String,
        callback: (AsyncMeasurement<Long>) -> Unit,
        units: String? = null,
        description: String? = null,
    ): AsyncMeasurementHandle
    public fun createDoubleGauge(
        name: String,
        callback: (AsyncMeasurement<Double>) -> Unit,
        units: String? = null,
        description: String? = null,
    ): AsyncMeasurementHandle
}
