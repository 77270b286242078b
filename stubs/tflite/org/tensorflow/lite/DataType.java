/* Stand-in for TensorFlow Lite's DataType (see Interpreter). */
package org.tensorflow.lite;

public enum DataType { FLOAT32, UINT8 }
