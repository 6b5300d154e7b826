/*
 * Opens one SMB disk-share connection per session from the session's capabilities and exposes file
 * operations on it. The first get for a session builds the adapter: it connects, logs in, opens
 * the share, then stores itself in session.resources, so later gets return that same instance.
 * Every operation is synchronized on the adapter, so callers sharing a session take turns on the
 * single share. close releases the share, SMB session, connection and client, in that order.
 */
package dev.selviren.driver8.samba.adapters;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.share.DiskEntry;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import dev.selviren.driver8.base.webdriver.managers.Session;
import dev.selviren.driver8.samba.responses.SambaListResponse;
import dev.selviren.driver8.samba.responses.SambaReadResponse;
import dev.selviren.driver8.samba.responses.SambaWriteResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.EnumSet;
import java.util.stream.Collectors;

import org.tinylog.Logger;

/**
 * One SMB connection to the share named by the session capabilities, kept in the session's resources.
 */
public class SambaAdapter implements AutoCloseable {
    /**
     * Key under which the adapter is stored in, and looked up from, session.resources.
     */
    private static final String RESOURCE_NAME = "sambaAdapter";

    private final SMBClient client = new SMBClient();
    private final Connection connection;
    private final com.hierynomus.smbj.session.Session smbSession;
    private final DiskShare share;

    public static SambaAdapter get(Session session) throws IOException {
        Object object = session.resources.get(RESOURCE_NAME);
        if (object != null) {
            return (SambaAdapter) object;
        } else {
            // No put is needed here, because the constructor registers the new adapter in the
            // session itself.
            return new SambaAdapter(session);
        }
    }

    private SambaAdapter(Session session) throws IOException {
        String hostname = mandatoryCapability(session, "pn5:sambaHostname");
        // The port may arrive as a number or a string, since both go through their string form.
        // For example, 445 or "1445" gives 1445. A missing port means 445, and a non-numeric value
        // throws NumberFormatException.
        int port = Integer.parseInt(String.valueOf(session.capabilities.getOrDefault("pn5:sambaPort", 445)));
        String shareName = mandatoryCapability(session, "pn5:sambaShare");
        String username = mandatoryCapability(session, "pn5:sambaUsername");
        String password = mandatoryCapability(session, "pn5:sambaPassword");
        // The domain is optional; when it is absent, null is passed to the authentication context.
        Object domain = session.capabilities.get("pn5:sambaDomain");

        Logger.debug("Connecting to share {} on {}:{} as {}", shareName, hostname, port, username);
        connection = client.connect(hostname, port);
        // A runtime failure during login or share opening closes the client before it is rethrown.
        // An IOException from connect above propagates before this block is reached.
        try {
            smbSession = connection.authenticate(new AuthenticationContext(username, password.toCharArray(),
                    domain == null ? null : domain.toString()));
            share = (DiskShare) smbSession.connectShare(shareName);
        } catch (RuntimeException e) {
            client.close();
            throw e;
        }

        // The adapter is stored only after every step succeeded, so a failed construction never
        // leaves an adapter in the session.
        session.resources.put(RESOURCE_NAME, this);
    }

    /**
     * Any non-null value is accepted and turned into a string, so numeric values work too. A
     * missing key throws IllegalArgumentException naming that key.
     */
    private static String mandatoryCapability(Session session, String key) {
        Object value = session.capabilities.get(key);
        if (value == null) {
            throw new IllegalArgumentException(String.format("Samba connection needs the key %s in the session capabilities", key));
        }
        return value.toString();
    }

    public synchronized SambaListResponse listFiles(String folder) {
        // Drops the . and .. entries so only the folder's own children, files and subfolders
        // alike, remain.
        return new SambaListResponse(share.list(folder).stream()
                .filter(entry -> !".".equals(entry.getFileName()) && !"..".equals(entry.getFileName()))
                .collect(Collectors.toList()));
    }

    public synchronized SambaReadResponse readFile(String path) throws IOException {
        // Opens an existing file only (FILE_OPEN), for reading, with full sharing so other open
        // handles don't block it. The whole content is buffered in memory.
        try (File file = share.openFile(path, EnumSet.of(AccessMask.GENERIC_READ), null,
                SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null)) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            file.read(content);
            // The file information is read while the handle is still open, before
            // try-with-resources closes it.
            return new SambaReadResponse(content.toByteArray(), file.getFileInformation());
        }
    }

    public synchronized SambaWriteResponse writeFile(String name, byte[] content) {
        // FILE_OVERWRITE_IF creates the file or truncates an existing one, so the content starts
        // at offset 0 and replaces rather than appends.
        try (File file = share.openFile(name, EnumSet.of(AccessMask.GENERIC_WRITE), null,
                SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OVERWRITE_IF, null)) {
            file.write(content, 0);
        }
        // Information is looked up by name only after the write handle has been closed.
        return new SambaWriteResponse(share.getFileInformation(name));
    }

    public synchronized SambaWriteResponse moveFile(String oldPath, String newPath) {
        // A rename needs DELETE access on the source. share.open returns a file or a directory
        // entry, so folders can be moved too.
        try (DiskEntry entry = share.open(oldPath, EnumSet.of(AccessMask.DELETE, AccessMask.GENERIC_READ), null,
                SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null)) {
            entry.rename(newPath);
        }
        // The response describes the entry at its new path.
        return new SambaWriteResponse(share.getFileInformation(newPath));
    }

    public synchronized SambaWriteResponse createFolder(String folder) {
        share.mkdir(folder);
        return new SambaWriteResponse(share.getFileInformation(folder));
    }

    public synchronized void deleteFile(String path) {
        share.rm(path);
    }

    public synchronized void deleteFolder(String path, boolean recursive) {
        // With recursive false, removing a folder that still has entries fails on the share.
        share.rmdir(path, recursive);
    }

    @Override
    public synchronized void close() throws IOException {
        share.close();
        smbSession.close();
        connection.close();
        client.close();
    }
}
