/*
 * Kryo serializer that writes a dom4j node as its XML text and, on read, parses that text back
 * into a node through DomParser.
 */
package dev.selviren.driver8.jamulator.serialization;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import dev.selviren.driver8.jamulator.api.DomParser;

import org.dom4j.Node;

public class DocumentSerializer extends Serializer<Node> {
  @Override
  public void write(Kryo kryo, Output output, Node doc) {
    output.writeString(doc.asXML());
  }

  @Override
  public Node read(Kryo kryo, Input input, Class<? extends Node> type) {
    String xml = input.readString();
    return DomParser.getDomFromXml(xml);
  }
}
