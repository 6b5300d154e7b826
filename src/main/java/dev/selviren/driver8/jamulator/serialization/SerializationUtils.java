/*
 * Turns objects into Base64 strings and back with one shared Kryo instance. That instance is set
 * up to handle cyclic graphs and a few types whose state is rebuilt from strings: crypto objects
 * and SSL contexts from a key and certificate, and XML trees from their text. Serialization first
 * rejects types listed as unsupported, then writes the object without a class tag, so
 * deserialization must be told the target class. getClass gives a name suited to that, and
 * deserializeStr loads the class by that name.
 */
package dev.selviren.driver8.jamulator.serialization;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import io.netty.handler.codec.http.FullHttpResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.wss4j.common.crypto.Crypto;
import org.apache.wss4j.common.crypto.Merlin;
import org.dom4j.Branch;

public class SerializationUtils {
    private static Kryo kryo;

    private static List<Class<?>> unsupportedClasses = List.of(
                    FullHttpResponse.class
            );

    static {
        // Create a Kryo instance
        kryo = new Kryo();
        // Unregistered classes are still accepted, so arbitrary rule values can be written without
        // registering each type.
        kryo.setRegistrationRequired(false);

        // Enable reference tracking to support cyclic object graphs
        kryo.setReferences(true);

        kryo.register(Crypto.class, new CryptoSerializer());
        // Merlin gets its own registration because Kryo looks up serializers by the object's
        // concrete class.
        kryo.register(Merlin.class, new CryptoSerializer());
        kryo.register(SSLContext.class, new SSLSerializer());
        // A default serializer applies to Branch and all its subtypes, so documents and elements
        // both go through their XML text.
        kryo.addDefaultSerializer(Branch.class, new DocumentSerializer());
    }

    private void verifySupported(Class<?> objClazz) throws RuntimeException {
        for (Class<?>clazz : unsupportedClasses) {
            // isAssignableFrom also rejects subtypes and implementations of an unsupported class.
            if (clazz.isAssignableFrom(objClazz)) {
                throw new RuntimeException("Class " + clazz.getName() + " must not be stored in ruleGlobals or globals");
            }
        }
    }

    public String serialize(Object object) throws IOException {
        verifySupported(object.getClass());
      // Create an output stream
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        Output output = new Output(byteArrayOutputStream);

        // Serialize the object
        kryo.writeObject(output, object);
        // Closing flushes Kryo's buffer into the byte stream; without it, the bytes read next
        // could be incomplete.
        output.close();

        // Get the serialized data
        byte[] serializedData = byteArrayOutputStream.toByteArray();
        return Base64.getEncoder().encodeToString(serializedData);
    }

    public <T> T deserialize(String base64String, Class<T> clazz) throws IOException {
        // Decode the base64 string to get the serialized data
        byte[] decodedData = Base64.getDecoder().decode(base64String);

        // Create an input stream
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(decodedData);
        Input input = new Input(byteArrayInputStream);

        // Deserialize the object

        return kryo.readObject(input, clazz);
    }

    public Object deserializeStr(String base64String, String clazz) throws IOException {
        try {
            return deserialize(base64String, Class.forName(clazz));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public String getClass(Object obj) {
        if (!Proxy.isProxyClass(obj.getClass())) {
            return obj.getClass().getName();
        }
        else {
            // Fetch interfaces implemented by the proxy class
            Class<?>[] interfaces = obj.getClass().getInterfaces();
            if (interfaces.length > 0) {
                Class<?> firstInterface = interfaces[0];
                return firstInterface.getName();
            }
            else {
                throw new RuntimeException("No interfaces implemented by the proxy object");
            }
        }
    }
}
