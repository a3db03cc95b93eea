/*
 * Declares an empty public class with no fields and no methods.
 */
package com.evrerel.ercs.taskflow.util;

public class TaskFlowDatatbaseOperation2 {
}
