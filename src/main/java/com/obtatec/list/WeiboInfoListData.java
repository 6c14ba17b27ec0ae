/*
 * Serializable holder for one list of WeiboContactsInfo; the getter returns exactly the reference
 * the setter stored, or null before any set.
 */
package com.obtatec.list;

import java.io.Serializable;
import java.util.ArrayList;

public class WeiboInfoListData implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private ArrayList<WeiboContactsInfo> weiboContactsList; 

    public ArrayList<WeiboContactsInfo> getWeiboInfoList(){ 
               
           return weiboContactsList; 
    } 
     
    public void setWeiboInfoList(ArrayList<WeiboContactsInfo> weiboContactsList){
        
        this.weiboContactsList = weiboContactsList; 
        
    }

}
