/*
 * Holds one feed entry as a protocol buffers lite message: ten text fields, a repeated list of
 * Item messages and an optional double score. Bytes reach the message through PARSER, whose
 * private constructor reads tags one by one, keeps unrecognised fields as raw bytes, and then
 * serves them back through the getters. Those getters turn stored bytes into text, or text into
 * bytes, only when asked. Builder collects values and turns them into an instance with
 * buildPartial or build. getSerializedSize and writeTo turn the instance back into bytes in one
 * fixed field order, with the unknown bytes appended at the end.
 */
package api.client;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FeedItem extends AbstractMessageLite<FeedItem, FeedItem.Builder> implements MessageLiteOrBuilder {

    /**
     * Each parse goes through the private stream constructor, so a failed read still hands its
     * partly filled message to the exception.
     */
    public static Parser<FeedItem> PARSER = new AbstractParser<FeedItem>() {
        @Override
        public FeedItem parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return new FeedItem(input, extensionRegistry);
        }
    };
    /**
     * Built with the no-init constructor, which leaves every field null; the static block below
     * then gives it the empty defaults. Builder.mergeFrom spots this instance by identity and
     * skips it.
     */
    private static final FeedItem DEFAULT_INSTANCE = new FeedItem(true);

    static {
        DEFAULT_INSTANCE.initFields();
    }

    /**
     * Raw bytes of every field whose tag the parser did not know. They are kept so that writeTo
     * can emit them again and a message keeps them when it is read and rewritten.
     */
    private final ByteString unknownFields;
    /**
     * One presence bit per optional field: 0x1 to 0x20 for fields 1 to 6, 0x40 for extra (field
     * 11), 0x80 and 0x100 for fields 7 and 8, 0x200 for thumbnailUrl (field 12) and 0x400 for
     * score. The items list needs no bit, because an empty list means absent.
     */
    private int bitField0_;
    /**
     * Each text field holds either a String or a ByteString. The getters swap one form for the
     * other on demand and cache the result, so a field can change form while keeping the same
     * content.
     */
    private Object title;
    private Object subtitle;
    private Object summary;
    private Object url;
    private Object imageUrl;
    private Object author;
    private Object extra;
    private Object sourceName;
    private Object sourceUrl;
    private Object thumbnailUrl;
    private List<Item> items;
    private double score;
    /**
     * Three-state cache for isInitialized: -1 means not yet checked, 0 means false and 1 means
     * true.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * Holds -1 until getSerializedSize first runs. After that the size is never computed again,
     * which is correct only while the message stays unchanged.
     */
    private int memoizedSerializedSize = -1;
    /**
     * Copies only the unknown bytes. buildPartial assigns every other field straight after this
     * call.
     */
    private FeedItem(Builder builder) {
        this.unknownFields = builder.getUnknownFields();
    }

    /**
     * Used only for DEFAULT_INSTANCE. The boolean is ignored, and it serves only to tell this
     * constructor apart from the others.
     */
    private FeedItem(boolean noInit) {
        this.unknownFields = ByteString.EMPTY;
    }

    // Reads fields tag by tag; tags that are not known here are kept in unknownFields.
    private FeedItem(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // Fields start at their defaults, so any field that is missing from the input reads as
        // empty text, an empty list or 0.0.
        initFields();
        // A local flag that records whether this parse has created its own items list yet. It is
        // kept apart from bitField0_, where 0x400 marks score instead.
        int mutable_bitField0_ = 0;
        // Unknown fields are copied, tag and all, through this stream into an in-memory buffer,
        // which is turned into unknownFields at the end.
        ByteString.Output unknownFields =
                ByteString.newOutput();
        CodedOutputStream output = CodedOutputStream.newInstance(unknownFields);
        try {
            boolean done = false;
            while (!done) {
                // A tag is the field number shifted left by three, OR'd with the wire type.
                // readTag returns 0 at the end of the input, which ends the loop.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    default: {
                        // skipField returns false on an end-group tag, which also ends this
                        // message.
                        if (!input.skipField(tag, output)) {
                            done = true;
                        }
                        break;
                    }
                    // 10 = (1 << 3) | 2, so this is field 1 with length-delimited bytes. The bytes
                    // are stored undecoded, and getTitle decodes them later.
                    case 10: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000001;
                        title = bs;
                        break;
                    }
                    case 18: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000002;
                        subtitle = bs;
                        break;
                    }
                    case 26: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000004;
                        summary = bs;
                        break;
                    }
                    case 34: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000008;
                        url = bs;
                        break;
                    }
                    case 42: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000010;
                        imageUrl = bs;
                        break;
                    }
                    case 50: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000020;
                        author = bs;
                        break;
                    }
                    // 58 is field 7, yet its bit is 0x80, because extra (field 11) takes 0x40.
                    // Bits follow declaration order, not field number.
                    case 58: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000080;
                        sourceName = bs;
                        break;
                    }
                    case 66: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000100;
                        sourceUrl = bs;
                        break;
                    }
                    case 74: {
                        // The first item seen creates the list. Any later items are appended to
                        // that same list.
                        if ((mutable_bitField0_ & 0x00000400) != 0x00000400) {
                            items =
                                    new ArrayList<Item>();
                            mutable_bitField0_ |= 0x00000400;
                        }
                        items.add(input.readMessage(Item.parser(), extensionRegistry));
                        break;
                    }
                    // 81 = (10 << 3) | 1, which is field 10 as a fixed 64-bit value, read here as
                    // a double.
                    case 81: {
                        bitField0_ |= 0x00000400;
                        score = input.readDouble();
                        break;
                    }
                    // 90 is field 11. It sets 0x40, the bit that hasExtra and the serializers
                    // check.
                    case 90: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000040;
                        extra = bs;
                        break;
                    }
                    case 98: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000200;
                        thumbnailUrl = bs;
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches whatever was read before the failure, so Builder.mergeFrom can still merge
            // that part before it rethrows.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Any other read error becomes a protocol exception that carries the partial message
            // in the same way.
            throw new InvalidProtocolBufferException(
                    e.getMessage()).setUnfinishedMessage(this);
        } finally {
            // Wraps the list only if this parse created it, so the message's list cannot be
            // changed from outside. Otherwise the shared empty list from initFields is left in
            // place.
            if ((mutable_bitField0_ & 0x00000400) == 0x00000400) {
                items = Collections.unmodifiableList(items);
            }
            try {
                output.flush();
            } catch (IOException e) {
            } finally {
                // Set inside finally so that even a failed parse leaves the unfinished message
                // holding the unknown bytes read so far.
                this.unknownFields = unknownFields.toByteString();
            }
        }
    }

    public static Builder newBuilder() {
        return Builder.create();
    }

    public static FeedItem getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public FeedItem getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public Builder newBuilderForType() {
        return newBuilder();
    }

    /**
     * Starts from a fresh builder and merges this message into it, so only fields that are
     * present, plus the items and unknown bytes, carry over.
     */
    @Override
    public Builder toBuilder() {
        return newBuilder().mergeFrom(this);
    }

    /**
     * Gives every field its empty default. Presence bits are left alone, so a has-method still
     * reports false for these values.
     */
    private void initFields() {
        title = "";
        subtitle = "";
        summary = "";
        url = "";
        imageUrl = "";
        author = "";
        extra = "";
        sourceName = "";
        sourceUrl = "";
        thumbnailUrl = "";
        items = Collections.emptyList();
        score = 0D;
    }

    /**
     * Has-methods test the presence bit only. A field set to empty text still reports true.
     */
    public boolean hasAuthor() {
        return ((bitField0_ & 0x00000020) == 0x00000020);
    }

    public boolean hasUrl() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
    }

    public boolean hasThumbnailUrl() {
        return ((bitField0_ & 0x00000200) == 0x00000200);
    }

    /**
     * Returns 0.0 when the score is absent, so call hasScore to tell an unset score from a real
     * zero.
     */
    public double getScore() {
        return score;
    }

    public boolean hasSourceName() {
        return ((bitField0_ & 0x00000080) == 0x00000080);
    }

    /**
     * When the stored value is a ByteString, it is decoded as UTF-8 and returned. The decoded
     * String is cached only when the bytes are valid UTF-8. For invalid input, the bytes are kept
     * so that reserialising writes the original bytes and not the replacement characters that
     * decoding produced. The other text getters work the same way.
     */
    public String getImageUrl() {
        Object ref = imageUrl;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                imageUrl = s;
            }
            return s;
        }
    }

    public String getAuthor() {
        Object ref = author;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                author = s;
            }
            return s;
        }
    }

    /**
     * Does the reverse of the text getters: a cached String is encoded to UTF-8 once and stored
     * back as a ByteString, which getSerializedSize and writeTo then reuse.
     */
    public ByteString getExtraBytes() {
        Object ref = extra;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            extra = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public String getUrl() {
        Object ref = url;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                url = s;
            }
            return s;
        }
    }

    public String getTitle() {
        Object ref = title;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                title = s;
            }
            return s;
        }
    }

    public boolean hasSourceUrl() {
        return ((bitField0_ & 0x00000100) == 0x00000100);
    }

    public String getSubtitle() {
        Object ref = subtitle;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                subtitle = s;
            }
            return s;
        }
    }

    public String getSourceName() {
        Object ref = sourceName;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                sourceName = s;
            }
            return s;
        }
    }

    public ByteString getThumbnailUrlBytes() {
        Object ref = thumbnailUrl;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            thumbnailUrl = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public ByteString getUrlBytes() {
        Object ref = url;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            url = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public boolean hasScore() {
        return ((bitField0_ & 0x00000400) == 0x00000400);
    }

    public ByteString getTitleBytes() {
        Object ref = title;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            title = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public ByteString getSubtitleBytes() {
        Object ref = subtitle;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            subtitle = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public ByteString getSourceNameBytes() {
        Object ref = sourceName;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            sourceName = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    @Override
    public Parser<FeedItem> getParserForType() {
        return PARSER;
    }

    public String getSourceUrl() {
        Object ref = sourceUrl;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                sourceUrl = s;
            }
            return s;
        }
    }

    public ByteString getImageUrlBytes() {
        Object ref = imageUrl;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            imageUrl = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public ByteString getSourceUrlBytes() {
        Object ref = sourceUrl;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            sourceUrl = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public ByteString getAuthorBytes() {
        Object ref = author;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            author = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public String getSummary() {
        Object ref = summary;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                summary = s;
            }
            return s;
        }
    }

    /**
     * Reads straight from the list, so an out-of-range index throws IndexOutOfBoundsException.
     */
    public Item getItem(int index) {
        return items.get(index);
    }

    public boolean hasSubtitle() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
    }

    public int getItemsCount() {
        return items.size();
    }

    public boolean hasSummary() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
    }

    public boolean hasTitle() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
    }

    public boolean hasImageUrl() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
    }

    public boolean hasExtra() {
        return ((bitField0_ & 0x00000040) == 0x00000040);
    }

    /**
     * Each present field costs a tag plus its encoded value. For example, a title of "abc" costs 1
     * tag byte, 1 length byte and 3 data bytes, which is 5 bytes.
     */
    @Override
    public int getSerializedSize() {
        int size = memoizedSerializedSize;
        if (size != -1) return size;

        size = 0;
        // Only fields whose presence bit is set are counted. This must match the checks in writeTo
        // exactly, or the written byte count would differ from the size reported here.
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
            size += CodedOutputStream
                    .computeBytesSize(1, getTitleBytes());
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
            size += CodedOutputStream
                    .computeBytesSize(2, getSubtitleBytes());
        }
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
            size += CodedOutputStream
                    .computeBytesSize(3, getSummaryBytes());
        }
        if (((bitField0_ & 0x00000008) == 0x00000008)) {
            size += CodedOutputStream
                    .computeBytesSize(4, getUrlBytes());
        }
        if (((bitField0_ & 0x00000010) == 0x00000010)) {
            size += CodedOutputStream
                    .computeBytesSize(5, getImageUrlBytes());
        }
        if (((bitField0_ & 0x00000020) == 0x00000020)) {
            size += CodedOutputStream
                    .computeBytesSize(6, getAuthorBytes());
        }
        if (((bitField0_ & 0x00000080) == 0x00000080)) {
            size += CodedOutputStream
                    .computeBytesSize(7, getSourceNameBytes());
        }
        if (((bitField0_ & 0x00000100) == 0x00000100)) {
            size += CodedOutputStream
                    .computeBytesSize(8, getSourceUrlBytes());
        }
        // Each item is counted as its own tag, its length prefix and its encoded body, which draws
        // on that Item's own size.
        for (int i = 0; i < items.size(); i++) {
            size += CodedOutputStream
                    .computeMessageSize(9, items.get(i));
        }
        // A double is always one tag byte plus 8 fixed bytes, so 9 bytes whenever a score is
        // present.
        if (((bitField0_ & 0x00000400) == 0x00000400)) {
            size += CodedOutputStream
                    .computeDoubleSize(10, score);
        }
        if (((bitField0_ & 0x00000040) == 0x00000040)) {
            size += CodedOutputStream
                    .computeBytesSize(11, getExtraBytes());
        }
        if (((bitField0_ & 0x00000200) == 0x00000200)) {
            size += CodedOutputStream
                    .computeBytesSize(12, getThumbnailUrlBytes());
        }
        // Unknown bytes are counted as they stand, since they already contain their own tags.
        size += unknownFields.size();
        memoizedSerializedSize = size;
        return size;
    }

    public ByteString getSummaryBytes() {
        Object ref = summary;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            summary = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Called only for its side effect: it computes and caches the sizes, including each nested
        // Item's size, that the length prefixes below depend on.
        getSerializedSize();
        // Fields are written in the same order getSerializedSize counts them: fields 1 to 8, then
        // the items, then score (10), extra (11) and thumbnailUrl (12).
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
            output.writeBytes(1, getTitleBytes());
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
            output.writeBytes(2, getSubtitleBytes());
        }
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
            output.writeBytes(3, getSummaryBytes());
        }
        if (((bitField0_ & 0x00000008) == 0x00000008)) {
            output.writeBytes(4, getUrlBytes());
        }
        if (((bitField0_ & 0x00000010) == 0x00000010)) {
            output.writeBytes(5, getImageUrlBytes());
        }
        if (((bitField0_ & 0x00000020) == 0x00000020)) {
            output.writeBytes(6, getAuthorBytes());
        }
        if (((bitField0_ & 0x00000080) == 0x00000080)) {
            output.writeBytes(7, getSourceNameBytes());
        }
        if (((bitField0_ & 0x00000100) == 0x00000100)) {
            output.writeBytes(8, getSourceUrlBytes());
        }
        for (int i = 0; i < items.size(); i++) {
            output.writeMessage(9, items.get(i));
        }
        if (((bitField0_ & 0x00000400) == 0x00000400)) {
            output.writeDouble(10, score);
        }
        if (((bitField0_ & 0x00000040) == 0x00000040)) {
            output.writeBytes(11, getExtraBytes());
        }
        if (((bitField0_ & 0x00000200) == 0x00000200)) {
            output.writeBytes(12, getThumbnailUrlBytes());
        }
        // Unknown fields go last, written as raw bytes with no tag of their own.
        output.writeRawBytes(unknownFields);
    }

    /**
     * A message counts as complete only when title is present and every item reports itself
     * complete. The first answer is cached in memoizedIsInitialized.
     */
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // Title is the only required field, and an empty title still counts as present.
        if (!hasTitle()) {
            memoizedIsInitialized = 0;
            return false;
        }
        for (int i = 0; i < getItemsCount(); i++) {
            if (!getItem(i).isInitialized()) {
                memoizedIsInitialized = 0;
                return false;
            }
        }
        memoizedIsInitialized = 1;
        return true;
    }

    /**
     * A mutable collector for FeedItem values. It mirrors the message fields, but its own bit
     * layout differs for items and score.
     */
    public static final class Builder extends
            AbstractMessageLite.Builder<FeedItem, Builder>
            implements MessageLiteOrBuilder {
        /**
         * Bits 0x1 to 0x200 match the message's text-field bits. Here 0x400 means the items list
         * is this builder's own mutable copy, and 0x800 means score was set.
         */
        private int bitField0_;
        private Object title = "";
        private Object subtitle = "";
        private Object summary = "";
        private Object url = "";
        private Object imageUrl = "";
        private Object author = "";
        private Object extra = "";
        private Object sourceName = "";
        private Object sourceUrl = "";
        private Object thumbnailUrl = "";
        /**
         * The list may be shared with a built message or with another message, so it must never be
         * changed in place until ensureItemsMutable has made a private copy.
         */
        private List<Item> items =
                Collections.emptyList();
        private double score;
        private ByteString unknownFields = ByteString.EMPTY;
        private Builder() {
            maybeForceBuilderInitialization();
        }

        private static Builder create() {
            return new Builder();
        }

        /**
         * Copies the list once and sets the ownership bit, so later adds change only this
         * builder's list. The bit stays set until buildPartial or mergeFrom hands the list over
         * again.
         */
        private void ensureItemsMutable() {
            if ((bitField0_ & 0x00000400) != 0x00000400) {
                items = new ArrayList<Item>(items);
                bitField0_ |= 0x00000400;
            }
        }

        /**
         * Copies the builder by building a partial message and merging it into a fresh builder.
         * The two builders then share the items list until one of them copies it.
         */
        @Override
        public Builder clone() {
            return create().mergeFrom(buildPartial());
        }

        /**
         * Setters reject null and set the field's presence bit. A String is stored as it is, and
         * the message converts it to bytes only when serialising.
         */
        public Builder setImageUrl(String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000010;
            imageUrl = value;

            return this;
        }

        /**
         * Like buildPartial, but throws if the message lacks a title or holds an incomplete item.
         */
        @Override
        public FeedItem build() {
            FeedItem result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        public Builder setAuthor(String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000020;
            author = value;

            return this;
        }

        /**
         * Copies every field reference into a new message and rebuilds the presence bits. Text
         * fields are copied even when they are absent, which is harmless because each one is then
         * its default or a value the has-bit hides.
         */
        public FeedItem buildPartial() {
            FeedItem result = new FeedItem(this);
            // The bits are read from a snapshot, because the items block below clears 0x400 in the
            // live builder bits.
            int from_bitField0_ = bitField0_;
            int to_bitField0_ = 0;
            if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                to_bitField0_ |= 0x00000001;
            }
            result.title = title;
            if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                to_bitField0_ |= 0x00000002;
            }
            result.subtitle = subtitle;
            if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                to_bitField0_ |= 0x00000004;
            }
            result.summary = summary;
            if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
                to_bitField0_ |= 0x00000008;
            }
            result.url = url;
            if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
                to_bitField0_ |= 0x00000010;
            }
            result.imageUrl = imageUrl;
            if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
                to_bitField0_ |= 0x00000020;
            }
            result.author = author;
            if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
                to_bitField0_ |= 0x00000040;
            }
            result.extra = extra;
            if (((from_bitField0_ & 0x00000080) == 0x00000080)) {
                to_bitField0_ |= 0x00000080;
            }
            result.sourceName = sourceName;
            if (((from_bitField0_ & 0x00000100) == 0x00000100)) {
                to_bitField0_ |= 0x00000100;
            }
            result.sourceUrl = sourceUrl;
            if (((from_bitField0_ & 0x00000200) == 0x00000200)) {
                to_bitField0_ |= 0x00000200;
            }
            result.thumbnailUrl = thumbnailUrl;
            // Freezes the list and gives up ownership, so the message and the builder share one
            // list that cannot change. The next add in this builder copies it first.
            if ((bitField0_ & 0x00000400) == 0x00000400) {
                items = Collections.unmodifiableList(items);
                bitField0_ = (bitField0_ & ~0x00000400);
            }
            result.items = items;
            // The builder's score bit 0x800 maps to the message's 0x400. For example, builder bits
            // 0x801 (title and score set) become message bits 0x401.
            if (((from_bitField0_ & 0x00000800) == 0x00000800)) {
                to_bitField0_ |= 0x00000400;
            }
            result.score = score;
            result.bitField0_ = to_bitField0_;
            return result;
        }

        public Builder setUrl(String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000008;
            url = value;

            return this;
        }

        public Builder setSourceName(String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000080;
            sourceName = value;

            return this;
        }

        public Builder setSourceUrl(String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000100;
            sourceUrl = value;

            return this;
        }

        public Builder setTitle(String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000001;
            title = value;

            return this;
        }

        public int getItemsCount() {
            return items.size();
        }

        public boolean hasTitle() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }

        /**
         * Applies the same rules as the message's check, but without caching, since a builder
         * keeps changing.
         */
        @Override
        public final boolean isInitialized() {
            if (!hasTitle()) {
                return false;
            }
            for (int i = 0; i < getItemsCount(); i++) {
                if (!getItems(i).isInitialized()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Marks score with the builder's bit 0x800, which buildPartial translates into the
         * message's 0x400.
         */
        public Builder setScore(double value) {
            bitField0_ |= 0x00000800;
            score = value;

            return this;
        }

        /**
         * Parses a whole message first and then merges it. If parsing fails, the finally block
         * still merges the part that was read before the exception is rethrown.
         */
        @Override
        public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            FeedItem parsedMessage = null;
            try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // Recovers the partly parsed message that the parse constructor attached to the
                // exception.
                parsedMessage = (FeedItem) e.getUnfinishedMessage();
                throw e;
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        public Builder addItems(Item.Builder builderForValue) {
            // The list may be shared, so a private copy must exist before anything is added.
            ensureItemsMutable();
            items.add(builderForValue.build());

            return this;
        }

        /**
         * Singular fields that are present in other replace this builder's values, the items are
         * appended, and the unknown bytes are concatenated. Fields absent from other are left as
         * they are.
         */
        public Builder mergeFrom(FeedItem other) {
            // The default instance holds nothing, so merging it is skipped by an identity check.
            if (other == FeedItem.getDefaultInstance()) return this;
            if (other.hasTitle()) {
                bitField0_ |= 0x00000001;
                // Copies the stored form, String or ByteString, as it stands, without converting
                // it.
                title = other.title;

            }
            if (other.hasSubtitle()) {
                bitField0_ |= 0x00000002;
                subtitle = other.subtitle;

            }
            if (other.hasSummary()) {
                bitField0_ |= 0x00000004;
                summary = other.summary;

            }
            if (other.hasUrl()) {
                bitField0_ |= 0x00000008;
                url = other.url;

            }
            if (other.hasImageUrl()) {
                bitField0_ |= 0x00000010;
                imageUrl = other.imageUrl;

            }
            if (other.hasAuthor()) {
                bitField0_ |= 0x00000020;
                author = other.author;

            }
            if (other.hasExtra()) {
                bitField0_ |= 0x00000040;
                extra = other.extra;

            }
            if (other.hasSourceName()) {
                bitField0_ |= 0x00000080;
                sourceName = other.sourceName;

            }
            if (other.hasSourceUrl()) {
                bitField0_ |= 0x00000100;
                sourceUrl = other.sourceUrl;

            }
            if (other.hasThumbnailUrl()) {
                bitField0_ |= 0x00000200;
                thumbnailUrl = other.thumbnailUrl;

            }
            // An empty builder list simply adopts other's unmodifiable list, and ownership is
            // cleared so the next add copies it. Otherwise the items are appended to a private
            // copy, so for example 2 existing items plus 3 incoming ones make 5.
            if (!other.items.isEmpty()) {
                if (items.isEmpty()) {
                    items = other.items;
                    bitField0_ = (bitField0_ & ~0x00000400);
                } else {
                    ensureItemsMutable();
                    items.addAll(other.items);
                }

            }
            // Goes through setScore so that the builder's own score bit 0x800 is set, not the
            // message's 0x400.
            if (other.hasScore()) {
                setScore(other.getScore());
            }
            // Appends other's unknown bytes after this builder's own, so on writing both sets
            // appear in merge order.
            setUnknownFields(getUnknownFields().concat(other.unknownFields));
            return this;
        }

        public Builder setSubtitle(String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000002;
            subtitle = value;

            return this;
        }

        public Item getItems(int index) {
            return items.get(index);
        }

        public Builder setSummary(String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000004;
            summary = value;

            return this;
        }

        private void maybeForceBuilderInitialization() {
        }

        private ByteString getUnknownFields() {
            return unknownFields;
        }

        private void setUnknownFields(ByteString unknownFields) {
            this.unknownFields = unknownFields;
        }

        @Override
        public FeedItem getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Resets every field and bit, which also drops ownership of the items list and discards
         * any unknown bytes.
         */
        @Override
        public Builder clear() {
            bitField0_ = 0;
            title = subtitle = summary = url = imageUrl = author = extra = sourceName = sourceUrl = thumbnailUrl = "";
            items = Collections.emptyList();
            score = 0D;
            unknownFields = ByteString.EMPTY;
            return this;
        }

        @Override
        protected Builder internalMergeFrom(FeedItem message) {
            return mergeFrom(message);
        }
    }

}
