// Stand-in SMS centre: the "sms" protocol for MicroEmulator's Connector, which maps
// the scheme to org.microemu.cldc.sms.Connection. Each message sent is appended as
// one line "address<TAB>text" to the file named by the system property sms.outbox
// (default: sms-outbox.txt in the working folder).
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private String address;

    public javax.microedition.io.Connection open(String name) {
        Connection connection = new Connection();
        connection.address = name.substring(name.indexOf("//") + 2);
        return connection;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public synchronized void send(Message message) throws IOException {
        String text = ((Text) message).text;
        Writer out = new OutputStreamWriter(new FileOutputStream(System.getProperty("sms.outbox", "sms-outbox.txt"), true), "UTF-8");
        try {
            out.write(address + "\t" + (text == null ? "" : text.replace('\n', ' ')) + "\n");
        } finally {
            out.close();
        }
    }

    public void close() {
    }

    static class Text implements TextMessage {

        String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
