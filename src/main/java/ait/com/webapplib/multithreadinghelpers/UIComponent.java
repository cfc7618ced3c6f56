/*
 * Lifecycle flags that TaskQueue and ManagedAsyncTask check, and lock and wait on, before running
 * or delivering work.
 */
package ait.com.webapplib.multithreadinghelpers;

public interface UIComponent {
    boolean isFinishing();
    boolean isComponentPaused();
    boolean isComponentDestroyed();
}
