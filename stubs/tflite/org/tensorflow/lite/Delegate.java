/* Stand-in for TensorFlow Lite's Delegate (see Interpreter): what Interpreter.Options takes. */
package org.tensorflow.lite;

public interface Delegate {}
