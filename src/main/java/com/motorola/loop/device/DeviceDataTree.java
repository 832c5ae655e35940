/*
 * Builds a tree over an object graph by reflection and walks it depth first. Each node pairs a
 * Field with the object that owns it. A node whose declared type is a class under
 * com.motorola.loop gets one child per public non-static field of that type, read from this
 * field's current value. A visitor sees each node before its children, and gets endLevel once
 * those children are done. Each node can write a value, or null, back into its field on the owning
 * object.
 */
package com.motorola.loop.device;

import com.motorola.loop.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

public class DeviceDataTree {
    private static final String TAG = "LoopUI." + DeviceDataTree.class.getSimpleName();
    /**
     * Class whose public fields become the children of a field named productBundle.
     */
    Class mBundleClass;
    DeviceDataNode mRootNode;

    public interface DeviceDataVisitor {
        void visitNode(DeviceDataNode dn);
        void endLevel();
    }

    public DeviceDataTree(Field rootField, Object rootDataObject, Class bundleClass) {
        // Assigned before the root node is built, because the node constructor recurses and may
        // read this field while expanding a productBundle field.
        mBundleClass = bundleClass;
        mRootNode = new DeviceDataNode(rootField, rootDataObject);
    }

    public void depthFirstOperation(DeviceDataVisitor operation) {
        Log.d(TAG, "DFS operation tree");
        depthFirstRecursive(operation, mRootNode);
    }

    /**
     * Pre-order walk: endLevel fires for any node with a non-null child list, including an empty
     * one left by a failed read, and never for a leaf.
     */
    void depthFirstRecursive(DeviceDataVisitor operation, DeviceDataNode parent) {
        operation.visitNode(parent);
        if (parent.getChildren() != null) {
            for (DeviceDataNode child : parent.getChildren()) {
                depthFirstRecursive(operation, child);
            }
            operation.endLevel();
        }
    }

    public class DeviceDataNode {
        Field mField;
        Object mDataObject;
        ArrayList<DeviceDataNode> mChildren;

        public Object getDataObject() {
            return mDataObject;
        }

        public Field getField() {
            return mField;
        }

        public ArrayList<DeviceDataNode> getChildren() {
            return mChildren;
        }

        public DeviceDataNode(Field field, Object dataObject) {
            mField = field;
            mDataObject = dataObject;
            // Enums and static fields stay leaves with no child list; expansion calls
            // processSubfields, so the whole subtree is built inside this constructor.
            if (!field.getType().isEnum() && !Modifier.isStatic(field.getModifiers())) {
                if (field.getType().toString().contains("com.motorola.loop")) {
                    processSubfields(field.getType().getFields());
                } else if (field.getName() == "productBundle") {
                    Log.d(TAG, "Bundle! We got bundle here! ...See, nobody cares");
                    processSubfields(mBundleClass.getFields());
                }
            }
        }

        void processSubfields(Field[] subfields) {
            if (subfields != null) {
                mChildren = new ArrayList<DeviceDataNode>();
                try {
                    // Children own their fields on this field's value, not on this node's object;
                    // if this read throws, the list stays empty rather than null.
                    Object dataObject = mField.get(mDataObject);
                    DeviceDataNode child;
                    for (Field f : subfields) {
                        if (!Modifier.isStatic(f.getModifiers())) {
                            child = new DeviceDataNode(f, dataObject);
                            mChildren.add(child);
                        }
                    }
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "couldn't access field: " + mField.getName());
                } catch (NullPointerException e) {
                    Log.e(TAG, "null object for " + mField.getName());
                }
            }
        }

        public void saveData(Object data) {
            // Null is ignored here, so a caller that must clear a field uses saveDataNull.
            if (data == null) {
                Log.d(TAG, "null data on save for: " + mField.getName());
                return;
            }

            try {
                mField.setAccessible(true);
                mField.set(mDataObject, data);
            } catch (IllegalAccessException e) {
                Log.d(TAG, "illegal access exception setting enum");
            } catch (NullPointerException e) {
                Log.d(TAG, "null pointer exception in saveData for " + mField.getName());
            }
        }

        public void saveDataNull() {
            try {
                mField.setAccessible(true);
                mField.set(mDataObject, null);
            } catch (IllegalAccessException e) {
                Log.d(TAG, "illegal access exception setting enum");
            } catch (NullPointerException e) {
                Log.d(TAG, "null pointer exception in saveData for " + mField.getName());
            }
        }
    }
}
