/*
 * Three-valued flag that RegisterCheckTask stores in AppState.mode.
 */
package app.task.step;

public enum  TriState { TRUE, FALSE, NOT_SET };
