package dev.selviren.driver8.jamulator.engine;

import org.graalvm.polyglot.Source;

/**
 * The JavaScript module SerAnyModule that turns script values into strings and back, so that jam.ruleGlobals and
 * jam.db keep them between requests and threads. Plain values, objects and arrays go as JSON; Java objects as
 * their class name with their jam.serializationUtils form; functions as their source; undefined as a marker.
 */
public class SerializationJs {

    private static final String CODE = """
            var SerAnyModule = (function () {
              function encode(value) {
                if (value === undefined) return { '#u': 1 };
                if (value === null) return null;
                if (Java.isJavaObject(value)) {
                  return { '#j': [jam.serializationUtils.getClass(value), jam.serializationUtils.serialize(value)] };
                }
                if (typeof value === 'function') return { '#f': value.toString() };
                if (typeof value !== 'object') return value;
                if (Array.isArray(value)) return value.map(encode);
                var result = {};
                Object.keys(value).forEach(function (key) { result[key] = encode(value[key]); });
                return result;
              }
              function decode(value) {
                if (value === null || typeof value !== 'object') return value;
                if (Array.isArray(value)) return value.map(decode);
                if ('#u' in value) return undefined;
                if ('#j' in value) return jam.serializationUtils.deserializeStr(value['#j'][1], value['#j'][0]);
                if ('#f' in value) return (0, eval)('(' + value['#f'] + ')');
                var result = {};
                Object.keys(value).forEach(function (key) { result[key] = decode(value[key]); });
                return result;
              }
              function serialize(value) { return JSON.stringify(encode(value)); }
              function deserialize(text) { return decode(JSON.parse(text)); }
              return {
                serialize: serialize,
                deserialize: deserialize,
                db: {
                  get: function (key) {
                    var text = jam.dbBackend.get(key);
                    return text == null ? undefined : deserialize(text);
                  },
                  set: function (key, value) { jam.dbBackend.save(key, serialize(value)); },
                  delete: function (key) { jam.dbBackend.delete(key); }
                }
              };
            })();
            """;

    public static Source getSerializationCode() {
        return Source.create("js", CODE);
    }
}
