// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.util;

/** Receives progress of a long computation and tells it when to stop. */
public interface IProgressListener {
    enum Severity { INFO, WARNING, ERROR }

    /** Thrown by a computation once its listener reports isCanceled(). */
    class OperationCanceledException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public OperationCanceledException() { super("operation canceled"); }
    }

    void beginTask(String name, int totalWork);
    void subTask(String name);
    void worked(int work);
    void done();
    boolean isCanceled();
    void setCanceled(boolean value);
    void sendUserMessage(Severity severity, String message, Throwable exception);
}
