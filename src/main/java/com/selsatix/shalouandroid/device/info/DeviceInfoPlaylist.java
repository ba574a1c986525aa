/*
 * One audio playlist: its id (pid, also kept as syncID), name, times added and modified in
 * seconds, and file path.
 */
package com.selsatix.shalouandroid.device.info;

public class DeviceInfoPlaylist {
    private long pid;
    private long syncID;
    private String name;
    private long createTime;
    private long modifyTime;
    private String path;

    public long getPid() { return pid; }

    public void setPid(long pid) { this.pid = pid; }

    public void setSyncID(long syncID) { this.syncID = syncID; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public void setCreateTime(long createTime) { this.createTime = createTime; }

    public void setModifyTime(long modifyTime) { this.modifyTime = modifyTime; }

    public void setPath(String path) { this.path = path; }
}
