// Stand-in for the Samsung SCloud client library (not served anywhere): only what 002_com's AlibabaAPI and AlibabaCloudManager call.
package com.samsung.scloud.data;

import java.util.ArrayList;

/** One page of nodes with the cursor to ask for the next changes. */
public class SCloudNodeList<T> {
    private String cursor;
    private boolean hasMore;
    private boolean reset;
    private ArrayList<T> nodes;

    public String getCursor() { return cursor; }
    public void setCursor(String cursor) { this.cursor = cursor; }
    public void setHasMore(boolean hasMore) { this.hasMore = hasMore; }
    public void setReset(boolean reset) { this.reset = reset; }
    public ArrayList<T> getNodes() { return nodes; }
    public void setNodes(ArrayList<T> nodes) { this.nodes = nodes; }
}
