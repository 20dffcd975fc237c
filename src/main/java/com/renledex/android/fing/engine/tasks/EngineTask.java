/*
 * Abstract base for tasks; each subclass puts its work in execute().
 */
package com.renledex.android.fing.engine.tasks;

public abstract class EngineTask {

    public abstract void execute();

}
