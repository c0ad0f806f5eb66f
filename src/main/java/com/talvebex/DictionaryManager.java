/*
 * Caches objects by string key. addToDict stores a new entry only when the key is absent or maps
 * to null, and builds it through createNewInstance, which subclasses override. The base version of
 * createNewInstance stores the object it is passed.
 */
package com.talvebex;

import java.util.HashMap;

public class DictionaryManager {

    HashMap<String,Object> contents = new HashMap<String, Object>();

    public Object createNewInstance(String thisKey,Object thisInstance)
    {
        return thisInstance;
    }
    public void addToDict(String thisKey,Object thisInstance){
        if (contents.get(thisKey)==null)
        {
            contents.put(thisKey, createNewInstance(thisKey,thisInstance));
        }

    }

    public void removeFromDict(String thisKey){
        contents.remove(thisKey);
    }

    public Object getFromDict(String thisKey){
        return contents.get(thisKey);
    }


}
