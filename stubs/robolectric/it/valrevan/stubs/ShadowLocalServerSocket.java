package it.valrevan.stubs;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for android.net.LocalServerSocket, which has no working implementation under Robolectric: a Robolectric
 * shadow over the JDK's Unix-domain server socket channel (see ShadowLocalSocket for the names).
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {

    static final Path DIR;

    static {
        try {
            DIR = Files.createTempDirectory("ls");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private ServerSocketChannel channel;
    private Path path;

    @Implementation
    protected void __constructor__(String name) throws IOException {
        path = ShadowLocalSocket.path(new LocalSocketAddress(name));
        // A name already bound is taken over here; Android's LocalServerSocket fails with an
        // IOException instead.
        Files.deleteIfExists(path);
        channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(path));
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).channel = channel.accept();
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        channel.close();
        Files.deleteIfExists(path);
    }
}
