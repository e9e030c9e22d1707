package com.fenvotra.mobileeconomist;

import java.util.ArrayList;

public class CategoryTree {
    public int id;
    public String title;
    public String picture;
    public String uniqueId;
    public int deleted = 0;
    public int parentId;
    public int oldId;
    public ArrayList children = new ArrayList();

    /**
     * Counts children before the first with deleted 1; that child and later ones are excluded.
     */
    public int countVisible() {
        int count = 0;
        while ((count < children.size()) && (((CategoryTree)children.get(count)).deleted != 1)) {
            count++;
        }
        return count;
    }

    /**
     * Like countVisible, but the deleted child itself can still match. Returns -1 when absent.
     */
    public int indexOfId(int id) {
    	for (int i=0; i<children.size(); i++) {
    		if (((CategoryTree)children.get(i)).id == id) {
    			return i;
    		}
    		if (((CategoryTree)children.get(i)).deleted == 1) {
    			break;
    		}
    	}
    	return -1;
    }
	
}
