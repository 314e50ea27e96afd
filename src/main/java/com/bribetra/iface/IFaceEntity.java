package com.bribetra.iface;

import com.sun.jna.Pointer;

/**
 * Base of every class that owns a native entity (faces, handlers, visual objects).
 */
public abstract class IFaceEntity implements AutoCloseable {

    /**
     * The native handle, released by close.
     */
    protected Pointer entityNative;

    protected IFaceEntity(Pointer entityNative) {
        this.entityNative = entityNative;
    }

    /**
     * Releases the native entity.
     */
    @Override
    public void close() throws IFaceException {
        // If the release fails, check throws first, so the handle stays set.
        check(getIFaceLib().IFACE_ReleaseEntity(entityNative));
        entityNative = null;
    }

    /**
     * The native handles of the given entities, in the same order.
     */
    static Pointer[] getPointers(IFaceEntity[] entities) {
        Pointer[] pointers = new Pointer[entities.length];
        for (int i = 0; i < entities.length; i++) {
            // An entity that was closed gives null here, since close clears the handle.
            pointers[i] = entities[i].entityNative;
        }
        return pointers;
    }

    static void check(int err) throws IFaceException {
        IFaceException.check(err);
    }

    /**
     * Checks the result of a call that was to fill the given entities. A failed call fills none,
     * so they are all closed before the error is thrown.
     */
    static void check(int err, IFaceEntity... unfilled) throws IFaceException {
        try {
            check(err);
        } catch (IFaceException e) {
            // Each unfilled entity is closed so its native handle does not outlive the failed
            // call. The first error is then rethrown.
            for (IFaceEntity entity : unfilled) {
                entity.close();
            }
            throw e;
        }
    }

    static IFaceLib getIFaceLib() {
        // Every call goes through the factory rather than a field of this class.
        return IFaceLibFactory.get();
    }
}
