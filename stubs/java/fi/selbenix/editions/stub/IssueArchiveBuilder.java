// Test input maker, not part of the app: builds an issue as the distribution service would serve it
// (the issue JSON and the issue archive, a ustar tar, optionally AES/CBC encrypted as a whole) from a
// few generated page images. Used by the tests and, through main(), to make issues for the stand-in server.
package fi.selbenix.editions.stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Pages go into spreads as a cover (a lone right page), then pairs, and a lone left page at the end
 * when one is left over. Each page has a PORTRAIT orientation with a thumbnail, a page image (the
 * bitmap store) and small mdf and text store files; every path is an entry of the archive.
 */
public final class IssueArchiveBuilder {
    public static final int PAGE_WIDTH = 600;
    public static final int PAGE_HEIGHT = 800;

    private final String mGuid;
    private final String mTitle;
    private int mPageCount = 3;
    private String mKeyHex;
    private String mIvHex;
    private final Set<Integer> mPagesWithoutThumbnailFile = new HashSet<>();
    private String mAdIdentifier;
    private int mAdSpreadIndex;
    private String mCoverLinkUrl;
    private String mAdSlotName;

    public IssueArchiveBuilder(String guid, String title) {
        mGuid = guid;
        mTitle = title;
    }

    public IssueArchiveBuilder pages(int count) {
        mPageCount = count;
        return this;
    }

    /** The archive is encrypted with AES/CBC/NoPadding; key and IV in hex (16, 24 or 32 byte key, 16 byte IV). */
    public IssueArchiveBuilder encrypt(String keyHex, String ivHex) {
        mKeyHex = keyHex;
        mIvHex = ivHex;
        return this;
    }

    /** The JSON still names the page's thumbnail, but the archive leaves its file out. */
    public IssueArchiveBuilder withoutThumbnailFile(int pageIndex) {
        mPagesWithoutThumbnailFile.add(pageIndex);
        return this;
    }

    /**
     * The issue lists the ad and puts it on a one-page ad spread (a page with its adID and no files) at that
     * spread index; the spreads and pages after it move on by one.
     */
    public IssueArchiveBuilder ad(String adIdentifier, int spreadIndex) {
        mAdIdentifier = adIdentifier;
        mAdSpreadIndex = spreadIndex;
        return this;
    }

    /** The index of the first page after the ad spread, which the ad page takes. */
    private int adPageIndex() {
        return mAdSpreadIndex == 0 ? 0 : 2 * mAdSpreadIndex - 1;
    }

    /** The issue names the ad slot whose bookings are its slot ads. */
    public IssueArchiveBuilder adSlot(String adSlotName) {
        mAdSlotName = adSlotName;
        return this;
    }

    /** The whole cover page is one link to the URL. */
    public IssueArchiveBuilder coverLink(String url) {
        mCoverLinkUrl = url;
        return this;
    }

    /** The guid that the builder gives the issue's page of that index. */
    public static String pageGuid(String issueGuid, int index) {
        return UUID.nameUUIDFromBytes((issueGuid + "/" + index).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private String pageGuid(int index) {
        return pageGuid(mGuid, index);
    }

    public String issueJson() {
        JsonArray spreads = new JsonArray();
        int index = 0;
        int spreadIndex = 0;
        while (index < mPageCount) {
            if (mAdIdentifier != null && spreadIndex == mAdSpreadIndex) {
                JsonObject orientation = obj("orientation", 1, "pageFileReference", new JsonObject(),
                        "pageSize", obj("width", PAGE_WIDTH, "height", PAGE_HEIGHT));
                spreads.add(obj("indexInIssue", spreadIndex++, "rightPage", obj("guid", pageGuid(-1), "indexInIssue", adPageIndex(),
                        "adID", mAdIdentifier, "pageOrientations", array(orientation))));
            }
            JsonObject spread = obj("indexInIssue", spreadIndex++);
            if (index == 0) {
                spread.add("rightPage", page(index++));
            } else {
                spread.add("leftPage", page(index++));
                if (index < mPageCount) {
                    spread.add("rightPage", page(index++));
                }
            }
            spreads.add(spread);
        }
        JsonArray articles = new JsonArray();
        articles.add(obj("title", "Cover story", "author", "Editor", "kicker", "News",
                "shortDescription", "The first article of the issue.", "pageGuids", array(new JsonPrimitive(pageGuid(0)))));
        JsonObject issue = obj("guid", mGuid, "id", mGuid, "title", mTitle, "product", "magazine", "productName", "Magazine",
                "productTag", "magazine", "usesSpreadLayout", true, "maximumZoomFactor", 4.0,
                "spreads", spreads, "articles", articles,
                "ads", mAdIdentifier == null ? null : array(obj("identifier", mAdIdentifier)), "adSlotName", mAdSlotName);
        return new GsonBuilder().setPrettyPrinting().create().toJson(issue);
    }

    private JsonObject page(int index) {
        JsonObject fileReference = obj("mdfPath", "pages/" + index + ".mdf", "bitmapStorePath", "pages/" + index + ".png",
                "textStorePath", "pages/" + index + ".txt");
        JsonObject thumbnail = obj("fileReference", obj("filePath", "thumbs/" + index + ".png"));
        JsonObject orientation = obj("orientation", 1, "pageFileReference", fileReference,
                "pageSize", obj("width", PAGE_WIDTH, "height", PAGE_HEIGHT),
                "originalPageSize", obj("width", PAGE_WIDTH * 2, "height", PAGE_HEIGHT * 2),
                "thumbnails", array(thumbnail));
        if (index == 0 && mCoverLinkUrl != null) {
            orientation.add("links", array(obj("url", mCoverLinkUrl,
                    "area", obj("x", 0, "y", 0, "width", PAGE_WIDTH, "height", PAGE_HEIGHT))));
        }
        int indexInIssue = mAdIdentifier != null && index >= adPageIndex() ? index + 1 : index;
        return obj("guid", pageGuid(index), "indexInIssue", indexInIssue, "title", "Page " + (index + 1),
                "kicker", "Section " + (index % 3 + 1), "analyticsID", "page-" + (index + 1),
                "pageOrientations", array(orientation));
    }

    /** A JSON object of key, value pairs; a null value leaves its key out. */
    private static JsonObject obj(Object... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            if (value instanceof JsonElement) {
                object.add(key, (JsonElement) value);
            } else if (value instanceof Number) {
                object.addProperty(key, (Number) value);
            } else if (value instanceof Boolean) {
                object.addProperty(key, (Boolean) value);
            } else if (value != null) {
                object.addProperty(key, value.toString());
            }
        }
        return object;
    }

    private static JsonArray array(JsonElement... elements) {
        JsonArray array = new JsonArray();
        for (JsonElement element : elements) {
            array.add(element);
        }
        return array;
    }

    /** The archive as it is served: the tar, encrypted when a key was given. */
    public byte[] archive() throws IOException {
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        writeEntry(tar, "pages/", null);
        writeEntry(tar, "thumbs/", null);
        for (int i = 0; i < mPageCount; i++) {
            writeEntry(tar, "pages/" + i + ".png", image(i, PAGE_WIDTH / 4, PAGE_HEIGHT / 4));
            writeEntry(tar, "pages/" + i + ".mdf", ("page " + i + "\n").getBytes(StandardCharsets.UTF_8));
            writeEntry(tar, "pages/" + i + ".txt", ("Page " + (i + 1) + "\n").getBytes(StandardCharsets.UTF_8));
            if (!mPagesWithoutThumbnailFile.contains(i)) {
                writeEntry(tar, "thumbs/" + i + ".png", image(i, PAGE_WIDTH / 10, PAGE_HEIGHT / 10));
            }
        }
        // The end of a tar: two empty blocks.
        tar.write(new byte[1024]);
        byte[] plain = tar.toByteArray();
        if (mKeyHex == null) {
            return plain;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(mKeyHex), "AES"), new IvParameterSpec(hex(mIvHex)));
            return cipher.doFinal(plain);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** A solid page of its own colour with a darker frame, as a PNG. */
    private static byte[] image(int index, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        Color color = Color.getHSBColor((index * 0.23f) % 1f, 0.5f, 0.95f);
        graphics.setColor(color.darker());
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(color);
        graphics.fillRect(width / 20 + 1, height / 20 + 1, width - 2 * (width / 20 + 1), height - 2 * (height / 20 + 1));
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** One ustar header block, then the data padded to whole 512-byte blocks; a null data is a directory. */
    private static void writeEntry(ByteArrayOutputStream tar, String name, byte[] data) throws IOException {
        byte[] header = new byte[512];
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        if (nameBytes.length > 100) {
            throw new IllegalArgumentException("Name too long for a ustar header: " + name);
        }
        System.arraycopy(nameBytes, 0, header, 0, nameBytes.length);
        long size = data == null ? 0 : data.length;
        octal(header, 100, 8, data == null ? 0755 : 0644);
        octal(header, 108, 8, 0);
        octal(header, 116, 8, 0);
        octal(header, 124, 12, size);
        octal(header, 136, 12, 1700000000L);
        header[156] = (byte) (data == null ? '5' : '0');
        System.arraycopy("ustar\0".getBytes(StandardCharsets.US_ASCII), 0, header, 257, 6);
        header[263] = '0';
        header[264] = '0';
        for (int i = 148; i < 156; i++) {
            header[i] = ' ';
        }
        long checksum = 0;
        for (byte b : header) {
            checksum += b & 0xff;
        }
        byte[] checksumField = String.format(Locale.US, "%06o\0 ", checksum).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(checksumField, 0, header, 148, 8);
        tar.write(header);
        if (data != null) {
            tar.write(data);
            tar.write(new byte[(int) ((512 - size % 512) % 512)]);
        }
    }

    private static void octal(byte[] header, int offset, int length, long value) {
        String text = String.format(Locale.US, "%0" + (length - 1) + "o", value);
        System.arraycopy(text.getBytes(StandardCharsets.US_ASCII), 0, header, offset, length - 1);
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Writes DIR/issue.json, DIR/issue.tar and DIR/issue-list-entry.json, the issue's entry for an
     * issue list whose variant URLs start with the base URL.
     */
    public void writeTo(File dir, String baseUrl) throws IOException {
        dir.mkdirs();
        byte[] json = issueJson().getBytes(StandardCharsets.UTF_8);
        byte[] archive = archive();
        Files.write(new File(dir, "issue.json").toPath(), json);
        Files.write(new File(dir, "issue.tar").toPath(), archive);
        JsonObject variant = obj("name", "default", "metadataUrl", baseUrl + "/issue.json", "metadataSize", json.length,
                "archiveUrl", baseUrl + "/issue.tar", "archiveSize", archive.length, "key", mKeyHex, "iv", mIvHex);
        JsonObject entry = obj("id", 1, "guid", mGuid, "name", mTitle, "product_name", "Magazine", "product_tag", "magazine",
                "published", true, "published_at", "2026-12-01T06:00:00Z", "is_available_free", true, "variant", variant);
        Files.write(new File(dir, "issue-list-entry.json").toPath(),
                new GsonBuilder().setPrettyPrinting().create().toJson(entry).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes the ad service's answer for the ad under the served folder (ads/v2/persistentAd/index.json) and the
     * ad's package, which the answer puts at BASE_URL/ads/ID.
     */
    public static void serveAd(File served, String adIdentifier, String baseUrl, byte[] adPackage) throws IOException {
        File adDir = new File(served, "ads/" + adIdentifier);
        File index = new File(served, "ads/v2/persistentAd/index.json");
        adDir.mkdirs();
        index.getParentFile().mkdirs();
        JsonObject ad = obj("uuid", UUID.randomUUID().toString(), "baseURL", baseUrl + "/ads/" + adIdentifier);
        Files.write(index.toPath(), obj("ads", obj(adIdentifier, ad)).toString().getBytes(StandardCharsets.UTF_8));
        Files.write(new File(adDir, "package.zip").toPath(), adPackage);
    }

    /** IssueArchiveBuilder DIR BASE_URL [PAGES [KEY_HEX IV_HEX]] */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: IssueArchiveBuilder DIR BASE_URL [PAGES [KEY_HEX IV_HEX]]");
            System.exit(2);
        }
        File dir = new File(args[0]);
        String guid = UUID.nameUUIDFromBytes(dir.getName().getBytes(StandardCharsets.UTF_8)).toString();
        IssueArchiveBuilder builder = new IssueArchiveBuilder(guid, "Issue " + dir.getName());
        if (args.length > 2) {
            builder.pages(Integer.parseInt(args[2]));
        }
        if (args.length > 4) {
            builder.encrypt(args[3], args[4]);
        }
        builder.writeTo(dir, args[1]);
        System.out.println("Wrote issue " + guid + " to " + dir);
    }
}
