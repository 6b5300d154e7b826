/*
 * Test stand-in for a MongoDB server (mongo-java-server plus SCRAM login), used by Driver8's tests only;
 * not a part of the product.
 *
 * This file: the server side of SCRAM (RFC 5802) as MongoDB uses it for SCRAM-SHA-1 and SCRAM-SHA-256
 * (MongoDB authentication specification): the user's keys, and one login conversation.
 */
package mongostub;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each Credential holds one user's keys for one mechanism and derives them once, from a fresh
 * random salt, when it is built; a Conversation must get start before finish, and finish fails if
 * start was never called. Unlike a real MongoDB server, which checks a login against every user
 * stored in the database, a Conversation here only knows the single user its Credential was built
 * for.
 */
final class Scram {

    /** Thrown for anything that must end the login with "Authentication failed.". */
    static final class AuthenticationFailed extends Exception {
        private static final long serialVersionUID = 1L;

        AuthenticationFailed(String reason) {
            super(reason);
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private Scram() {
    }

    /** One mechanism's hash functions and defaults. */
    enum Mechanism {
        SCRAM_SHA_1("SCRAM-SHA-1", "SHA-1", "HmacSHA1", 16, 10000),
        SCRAM_SHA_256("SCRAM-SHA-256", "SHA-256", "HmacSHA256", 28, 15000);

        final String wireName;
        final String digest;
        final String mac;
        final int saltLength;
        final int iterations;

        Mechanism(String wireName, String digest, String mac, int saltLength, int iterations) {
            this.wireName = wireName;
            this.digest = digest;
            this.mac = mac;
            this.saltLength = saltLength;
            this.iterations = iterations;
        }

        static Mechanism byWireName(String name) {
            for (Mechanism m : values()) {
                if (m.wireName.equals(name)) {
                    return m;
                }
            }
            return null;
        }

        /** The password as MongoDB feeds it to SCRAM for this mechanism. */
        byte[] scramPassword(String user, String password) {
            if (this == SCRAM_SHA_1) {
                byte[] md5 = digest("MD5", (user + ":mongo:" + password).getBytes(StandardCharsets.UTF_8));
                return HexFormat.of().formatHex(md5).getBytes(StandardCharsets.UTF_8);
            }
            // SASLprep, reduced to its normalisation step (identity for ASCII passwords).
            return Normalizer.normalize(password, Normalizer.Form.NFKC).getBytes(StandardCharsets.UTF_8);
        }
    }

    /** What the server keeps about the user for one mechanism: salt, iteration count, StoredKey, ServerKey. */
    static final class Credential {
        final Mechanism mechanism;
        final String user;
        final byte[] salt;
        final int iterations;
        final byte[] storedKey;
        final byte[] serverKey;

        Credential(Mechanism mechanism, String user, String password) {
            this.mechanism = mechanism;
            this.user = user;
            this.salt = new byte[mechanism.saltLength];
            RANDOM.nextBytes(salt);
            this.iterations = mechanism.iterations;
            byte[] salted = hi(mechanism, mechanism.scramPassword(user, password), salt, iterations);
            byte[] clientKey = hmac(mechanism, salted, "Client Key".getBytes(StandardCharsets.UTF_8));
            this.storedKey = digest(mechanism.digest, clientKey);
            this.serverKey = hmac(mechanism, salted, "Server Key".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One login: client-first -> server-first, then client-final -> server-final. */
    static final class Conversation {
        private final Credential credential;
        private String gs2Header;
        private String clientFirstBare;
        private String serverFirst;
        private String nonce;

        Conversation(Credential credential) {
            this.credential = credential;
        }

        byte[] start(byte[] clientFirstBytes) throws AuthenticationFailed {
            String clientFirst = new String(clientFirstBytes, StandardCharsets.UTF_8);
            // gs2-header = cbind-flag "," [authzid] ","
            int first = clientFirst.indexOf(',');
            int second = first < 0 ? -1 : clientFirst.indexOf(',', first + 1);
            if (second < 0) {
                throw new AuthenticationFailed("malformed client-first-message");
            }
            String cbindFlag = clientFirst.substring(0, first);
            if (!cbindFlag.equals("n") && !cbindFlag.equals("y")) {
                throw new AuthenticationFailed("channel binding is not supported");
            }
            String authzid = clientFirst.substring(first + 1, second);
            gs2Header = clientFirst.substring(0, second + 1);
            clientFirstBare = clientFirst.substring(second + 1);

            String[] parts = clientFirstBare.split(",", -1);
            if (parts.length < 2 || !parts[0].startsWith("n=") || !parts[1].startsWith("r=")) {
                throw new AuthenticationFailed("malformed client-first-message-bare");
            }
            String user = unescapeName(parts[0].substring(2));
            String clientNonce = parts[1].substring(2);
            if (clientNonce.isEmpty()) {
                throw new AuthenticationFailed("empty client nonce");
            }
            // Any name but the credential's one user fails here, whereas a real MongoDB server
            // would look the name up among all its stored users.
            if (!user.equals(credential.user)) {
                throw new AuthenticationFailed("unknown user " + user);
            }
            if (!authzid.isEmpty() && !(authzid.startsWith("a=") && unescapeName(authzid.substring(2)).equals(user))) {
                throw new AuthenticationFailed("authorization identity differs from user");
            }

            byte[] serverNonce = new byte[24];
            RANDOM.nextBytes(serverNonce);
            nonce = clientNonce + Base64.getEncoder().encodeToString(serverNonce);
            serverFirst = "r=" + nonce
                + ",s=" + Base64.getEncoder().encodeToString(credential.salt)
                + ",i=" + credential.iterations;
            return serverFirst.getBytes(StandardCharsets.UTF_8);
        }

        byte[] finish(byte[] clientFinalBytes) throws AuthenticationFailed {
            if (serverFirst == null) {
                throw new AuthenticationFailed("client-final-message before client-first-message");
            }
            String clientFinal = new String(clientFinalBytes, StandardCharsets.UTF_8);
            int proofAt = clientFinal.lastIndexOf(",p=");
            if (proofAt < 0) {
                throw new AuthenticationFailed("client-final-message has no proof");
            }
            String withoutProof = clientFinal.substring(0, proofAt);
            String[] parts = withoutProof.split(",", -1);
            if (parts.length < 2 || !parts[0].startsWith("c=") || !parts[1].startsWith("r=")) {
                throw new AuthenticationFailed("malformed client-final-message");
            }
            String expectedBinding = Base64.getEncoder()
                .encodeToString(gs2Header.getBytes(StandardCharsets.UTF_8));
            if (!parts[0].substring(2).equals(expectedBinding)) {
                throw new AuthenticationFailed("channel binding mismatch");
            }
            if (!parts[1].substring(2).equals(nonce)) {
                throw new AuthenticationFailed("nonce mismatch");
            }
            byte[] proof;
            try {
                proof = Base64.getDecoder().decode(clientFinal.substring(proofAt + 3));
            } catch (IllegalArgumentException e) {
                throw new AuthenticationFailed("proof is not base64");
            }

            Mechanism m = credential.mechanism;
            byte[] authMessage = (clientFirstBare + "," + serverFirst + "," + withoutProof)
                .getBytes(StandardCharsets.UTF_8);
            byte[] clientSignature = hmac(m, credential.storedKey, authMessage);
            if (proof.length != clientSignature.length) {
                throw new AuthenticationFailed("proof has the wrong length");
            }
            byte[] clientKey = new byte[proof.length];
            for (int i = 0; i < proof.length; i++) {
                clientKey[i] = (byte) (proof[i] ^ clientSignature[i]);
            }
            if (!MessageDigest.isEqual(digest(m.digest, clientKey), credential.storedKey)) {
                throw new AuthenticationFailed("wrong password");
            }
            byte[] serverSignature = hmac(m, credential.serverKey, authMessage);
            return ("v=" + Base64.getEncoder().encodeToString(serverSignature)).getBytes(StandardCharsets.UTF_8);
        }
    }

    private static String unescapeName(String name) throws AuthenticationFailed {
        StringBuilder out = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c != '=') {
                out.append(c);
            } else if (name.startsWith("=2C", i)) {
                out.append(',');
                i += 2;
            } else if (name.startsWith("=3D", i)) {
                out.append('=');
                i += 2;
            } else {
                throw new AuthenticationFailed("bad escape in user name");
            }
        }
        return out.toString();
    }

    /** Hi(str, salt, i) of RFC 5802: PBKDF2 with the mechanism's HMAC and one output block. */
    private static byte[] hi(Mechanism m, byte[] password, byte[] salt, int iterations) {
        try {
            Mac mac = Mac.getInstance(m.mac);
            mac.init(new SecretKeySpec(password, m.mac));
            mac.update(salt);
            byte[] u = mac.doFinal(new byte[] {0, 0, 0, 1});
            byte[] result = u.clone();
            for (int n = 1; n < iterations; n++) {
                u = mac.doFinal(u);
                for (int i = 0; i < result.length; i++) {
                    result[i] ^= u[i];
                }
            }
            return result;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(Mechanism m, byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance(m.mac);
            mac.init(new SecretKeySpec(key, m.mac));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
