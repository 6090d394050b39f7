// Stand-in for the part of the nornevik cloud client SDK that 002_com does not ship (not served anywhere):
// only what the shipped SDK classes and AlibabaAPI call.
package com.nornevik.samsung_sdk.entity;

import java.util.ArrayList;

public class SearchResult extends SCloud {
    private ArrayList<SCloudNode> scloudNodes;

    public void setScloudNodes(ArrayList<SCloudNode> scloudNodes) { this.scloudNodes = scloudNodes; }
}
