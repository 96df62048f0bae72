/*
 * Reads the ExportObjects serialized in the file named by the first argument and prints each
 * object's global id, marked when excluded, followed by its data column names. It then reports the
 * global ids that occurred more than once. main opens the stream and applies
 * ImportController.BINARY_FILE_FILTER before handing it to inspectObjects.
 */
package com.elbedor.contentnode.nodecopy;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * <p>Class is used to inspect ExportObjects written to a file.</p>
 * 
 */
public class ExportedObjectInspector {
    
    /**
     * Main program
     * @param args
     */
    public static void main(String[] args) {
        ExportedObjectInspector inspector = new ExportedObjectInspector();
        String fileName = args[0];
        ObjectInputStream inStream;
        
        try (FileInputStream fileStream = new FileInputStream(new File(fileName))) {
            inStream = new ObjectInputStream(fileStream);
            // The filter has to be set before the first readObject call, because ObjectInputStream
            // rejects a filter change once reading has started.
            inStream.setObjectInputFilter(ImportController.BINARY_FILE_FILTER);
            inspector.inspectObjects(inStream);
        } catch (Exception e) {
            // Any failure inside the try, such as an unreadable file or an object of another
            // class, is only printed to stderr.
            e.printStackTrace(System.err);
        }
    }
    
    /**
     * Inspect the objects
     * @param inStream ObjectInputStream
     * @throws Exception
     */
    public void inspectObjects(ObjectInputStream inStream) throws Exception {
        ExportObject exportObject = null;
        Object readObject = null;
        List objects;
        List duplicate;
        
        objects = new Vector();
        duplicate = new Vector();
        try {
            // Reading stops on a null object or at end of file, where the EOFException is
            // swallowed and the summary still runs.
            while ((readObject = inStream.readObject()) != null) {
                if (!(readObject instanceof ExportObject)) {
                    throw new Exception("Found object of class {" + readObject.getClass().getName() + "}, but expected class {" + ExportObject.class.getName() + "}");
                } else {
                    exportObject = (ExportObject) readObject;
                    System.out.println(exportObject.getGlobalId() + (exportObject.excluded ? " (excluded)" : ""));
                    for (Iterator iterator = exportObject.getDataMap().keySet().iterator(); iterator.hasNext();) {
                        String key = (String) iterator.next();
                        
                        System.out.println("\t" + key);
                    }
                    // Ids are compared with equals, and each id enters duplicate only once, on its
                    // second appearance, so an id seen three times counts as one duplicate.
                    if (objects.contains(exportObject.getGlobalId()) && !duplicate.contains(exportObject.getGlobalId())) {
                        duplicate.add(exportObject.getGlobalId());
                    }
                    objects.add(exportObject.getGlobalId());
                }
            }
        } catch (EOFException e) {}
        if (duplicate.size() > 0) {
            System.out.println("found " + duplicate.size() + " duplicates");
        }
        for (Iterator iterator = duplicate.iterator(); iterator.hasNext();) {
            System.out.println("duplicate: " + iterator.next());
        }
    }
}
