/*
 * A Wire protocol-buffer message with four optional string fields under tags 1 to 4. To encode,
 * the adapter writes each non-null field with its tag and then the stored unknown-field bytes. To
 * decode, it fills a RequestBuilder and keeps any tag it does not know as an unknown field, so a
 * decode followed by an encode returns those fields. The fields are final, so a changed message
 * comes only from newBuilder, edits on the builder, and build.
 */
package com.coloros.phoneclonedownloader.response;

import com.squareup.wire.FieldEncoding;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.WireField;

import java.io.IOException;

import okio.ByteString;

/**
 * The fallback update query: which package is asked for, by which client and device.
 */
public final class RequestMessage extends Message<RequestMessage, RequestMessage.RequestBuilder> {

    /**
     * The base Message uses this single adapter to encode, and callers use it to decode bytes into
     * this type.
     */
    public static final ProtoAdapter<RequestMessage> ADAPTER = new RequestMessageAdapter();

    /**
     * The tag numbers are what travels on the wire, so changing one breaks agreement with the
     * other side even if the field names stay the same.
     */
    @WireField(
            tag = 1,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String packageName;

    @WireField(
            tag = 2,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String clientVersion;

    @WireField(
            tag = 3,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String model;

    @WireField(
            tag = 4,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String apkHash;

    @Override
    public RequestBuilder newBuilder() {
        RequestBuilder builder = new RequestBuilder();
        builder.packageName = packageName;
        builder.clientVersion = clientVersion;
        builder.model = model;
        builder.apkHash = apkHash;
        // Copying the unknown fields over makes a rebuilt message encode them again.
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    public RequestMessage(String packageName, String clientVersion, String model, String apkHash,
            ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.packageName = packageName;
        this.clientVersion = clientVersion;
        this.model = model;
        this.apkHash = apkHash;
    }

    @Override
    public String toString() {
        return "RequestMessage{packageName=" + packageName + ", clientVersion=" + clientVersion
                + ", model=" + model + ", apkHash=" + apkHash + '}';
    }

    /**
     * A mutable holder used while decoding or editing; any field left null is left out when the
     * message is encoded.
     */
    public static final class RequestBuilder extends Message.Builder<RequestMessage, RequestBuilder> {
        public String packageName;
        public String clientVersion;
        public String model;
        public String apkHash;

        @Override
        public RequestMessage build() {
            // buildUnknownFields returns what addUnknownField and addUnknownFields collected on
            // this builder.
            return new RequestMessage(packageName, clientVersion, model, apkHash, super.buildUnknownFields());
        }
    }

    private static final class RequestMessageAdapter extends ProtoAdapter<RequestMessage> {
        RequestMessageAdapter() {
            // LENGTH_DELIMITED means that, when nested in another message, this message is written
            // as a length prefix followed by its bytes.
            super(FieldEncoding.LENGTH_DELIMITED, RequestMessage.class);
        }

        @Override
        public int encodedSize(RequestMessage value) {
            // This must match encode exactly. A null field adds nothing, and a present one costs a
            // tag byte, a length varint and its UTF-8 bytes: a 25-character ASCII packageName adds
            // 1 + 1 + 25 = 27 bytes.
            return (value.packageName != null ? ProtoAdapter.STRING.encodedSizeWithTag(1, value.packageName) : 0)
                    + (value.clientVersion != null ? ProtoAdapter.STRING.encodedSizeWithTag(2, value.clientVersion) : 0)
                    + (value.model != null ? ProtoAdapter.STRING.encodedSizeWithTag(3, value.model) : 0)
                    + (value.apkHash != null ? ProtoAdapter.STRING.encodedSizeWithTag(4, value.apkHash) : 0)
                    + value.unknownFields().size();
        }

        @Override
        public void encode(ProtoWriter writer, RequestMessage value) throws IOException {
            if (value.packageName != null) ProtoAdapter.STRING.encodeWithTag(writer, 1, value.packageName);
            if (value.clientVersion != null) ProtoAdapter.STRING.encodeWithTag(writer, 2, value.clientVersion);
            if (value.model != null) ProtoAdapter.STRING.encodeWithTag(writer, 3, value.model);
            if (value.apkHash != null) ProtoAdapter.STRING.encodeWithTag(writer, 4, value.apkHash);
            // The unknown fields are already in wire form, so writing them last passes them
            // through unchanged.
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public RequestMessage decode(ProtoReader reader) throws IOException {
            RequestBuilder builder = new RequestBuilder();
            // The token from beginMessage must be handed back to endMessage to close this
            // message's bounds within the stream.
            long token = reader.beginMessage();
            // nextTag returns -1 at the end of this message. A tag that appears twice keeps the
            // later value.
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    case 1: builder.packageName = ProtoAdapter.STRING.decode(reader); break;
                    case 2: builder.clientVersion = ProtoAdapter.STRING.decode(reader); break;
                    case 3: builder.model = ProtoAdapter.STRING.decode(reader); break;
                    case 4: builder.apkHash = ProtoAdapter.STRING.decode(reader); break;
                    default: {
                        // A tag that is not known is read by its wire encoding alone, which keeps
                        // the reader aligned on the next field; the tag is then kept on the
                        // builder.
                        FieldEncoding fieldEncoding = reader.peekFieldEncoding();
                        Object value = fieldEncoding.rawProtoAdapter().decode(reader);
                        builder.addUnknownField(tag, fieldEncoding, value);
                    }
                }
            }
            reader.endMessage(token);
            return builder.build();
        }
    }
}
