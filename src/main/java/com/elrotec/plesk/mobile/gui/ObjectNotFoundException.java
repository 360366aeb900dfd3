/*
 * Unchecked exception for a lookup by numeric id that found nothing; the Class overload puts the
 * class's simple name in the message.
 */
package com.elrotec.plesk.mobile.gui;

public class ObjectNotFoundException extends RuntimeException {
    public ObjectNotFoundException(String className, long id) {
        super(String.format("Cannot find %s with id \"%s\"", className, id));
    }

    public ObjectNotFoundException(Class<?> clazz, long id) {
        this(clazz.getSimpleName(), id);
    }
}
