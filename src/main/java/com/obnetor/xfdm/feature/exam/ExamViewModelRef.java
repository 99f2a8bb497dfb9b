/*
 * Stores one fully qualified class name in a mutable static field.
 */
package com.obnetor.xfdm.feature.exam;

public abstract class ExamViewModelRef {
    public static String viewModelClassName = "com.obnetor.xfdm.feature.exam.ExamViewModel";
}
