// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.util;

/** A listener that ignores progress; it is canceled only when told so. */
public class VoidProgressListener implements IProgressListener {
    private volatile boolean canceled;
    @Override public void beginTask(String name, int totalWork) {}
    @Override public void subTask(String name) {}
    @Override public void worked(int work) {}
    @Override public void done() {}
    @Override public boolean isCanceled() { return canceled; }
    @Override public void setCanceled(boolean value) { canceled = value; }
    @Override public void sendUserMessage(Severity severity, String message, Throwable exception) {}
}
