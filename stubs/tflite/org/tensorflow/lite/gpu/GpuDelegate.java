/* Stand-in for TensorFlow Lite's GPU delegate (see org.tensorflow.lite.Interpreter, which fails to
 * apply it: this machine has no GPU). */
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

public class GpuDelegate implements Delegate {
    public static class Options extends GpuDelegateFactory.Options {}
    public GpuDelegate(GpuDelegateFactory.Options options) {}
    public void close() {}
}
