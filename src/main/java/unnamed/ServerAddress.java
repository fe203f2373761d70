/*
 * Holds a server host and port with an optional display label.
 */
package unnamed;

public final class ServerAddress {
   public static final ServerAddress.Companion companion = new ServerAddress.Companion((byte)0);

   public String host;
   public String label;
   public int port;

   public ServerAddress(String label, String host, int port) {
      this.label = label;
      this.host = host;
      this.port = port;
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(byte marker) {
         this();
      }
   }

   /**
    * Leaves the label null when only the host and port are known.
    */
   public ServerAddress(String host, int port) {
      this((String)null, host, port);
   }
}
