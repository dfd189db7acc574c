// Stand-in for Eclipse Memory Analyzer (MAT), which no registry here serves; written from the callers in src/.
package org.eclipse.mat.snapshot;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Figures of an opened dump. */
public class SnapshotInfo {
    private final String path;
    private final String jvmInfo;
    private final int identifierSize;
    private final Date creationDate;
    private final int numberOfObjects;
    private final int numberOfGCRoots;
    private final int numberOfClasses;
    private final int numberOfClassLoaders;
    private final long usedHeapSize;
    /**
     * Unlike MAT's SnapshotInfo, this stub class is not Serializable. Its properties start empty
     * and are held only in memory.
     */
    private final Map<String, Serializable> properties = new HashMap<>();

    public SnapshotInfo(String path, String jvmInfo, int identifierSize, Date creationDate, int numberOfObjects,
                        int numberOfGCRoots, int numberOfClasses, int numberOfClassLoaders, long usedHeapSize) {
        this.path = path;
        this.jvmInfo = jvmInfo;
        this.identifierSize = identifierSize;
        this.creationDate = creationDate;
        this.numberOfObjects = numberOfObjects;
        this.numberOfGCRoots = numberOfGCRoots;
        this.numberOfClasses = numberOfClasses;
        this.numberOfClassLoaders = numberOfClassLoaders;
        this.usedHeapSize = usedHeapSize;
    }

    public String getPath() { return path; }
    public String getJvmInfo() { return jvmInfo; }
    public int getIdentifierSize() { return identifierSize; }
    public Date getCreationDate() { return creationDate; }
    public int getNumberOfObjects() { return numberOfObjects; }
    public int getNumberOfGCRoots() { return numberOfGCRoots; }
    public int getNumberOfClasses() { return numberOfClasses; }
    public int getNumberOfClassLoaders() { return numberOfClassLoaders; }
    public long getUsedHeapSize() { return usedHeapSize; }
    public Serializable getProperty(String name) { return properties.get(name); }
    public void setProperty(String name, Serializable value) { properties.put(name, value); }
}
