/* Stand-in for TensorFlow Lite's NNAPI delegate (see org.tensorflow.lite.Interpreter, which fails
 * to apply it: this machine has no NNAPI). */
package org.tensorflow.lite.nnapi;

import org.tensorflow.lite.Delegate;

public class NnApiDelegate implements Delegate {
    public void close() {}
}
