/*
 * Turns an object into a Base64 string through Java serialization, and turns such a string back
 * into an object. Both methods log any checked failure and return null. A serialized null also
 * decodes to null, so null alone does not mark an error.
 */
package de.norraren.ikr.base.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Serializer {

    private static final Logger LOG = Logger.getLogger(Serializer.class.getName());

    public static String serialize(Object o) {
        String s = null;
        ObjectOutputStream os = null;
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            os = new ObjectOutputStream(b);
            // An object graph that is not Serializable throws NotSerializableException, an
            // IOException, so the method logs it and returns null.
            os.writeObject(o);
            s = Base64.getEncoder().encodeToString(b.toByteArray());
        } catch (IOException e) {
            LOG.log(Level.SEVERE, null, e);
            return null;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                LOG.log(Level.SEVERE, null, e);
            }
        }
        return s;

    }

    public static Object deserialize(String s) {
        Object o = null;
        ObjectInputStream is = null;
        try {
            is = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(s)));
            // If the stored class is missing from the classpath, ClassNotFoundException is logged
            // and null is returned.
            o = is.readObject();
        } catch (IOException | ClassNotFoundException e) {
            LOG.log(Level.SEVERE, null, e);
            return null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                LOG.log(Level.SEVERE, null, e);
            }
        }
        return o;

    }
}
