/* Stand-in for TensorFlow Lite's GPU delegate options (see org.tensorflow.lite.Interpreter). */
package org.tensorflow.lite.gpu;

public class GpuDelegateFactory {
    public static class Options {
        public Options setPrecisionLossAllowed(boolean precisionLossAllowed) { return this; }
    }
}
