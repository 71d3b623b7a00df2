/*
 * Installs and launches an app package on a webOS TV in developer mode over a small SSH-2 client
 * built on the JCA. install() fetches the TV's encrypted RSA key over plain HTTP and decrypts it
 * with keyFromPem(). It then opens a socket, and handshake(), auth() and exec() must run in that
 * order on the same instance. handshake() fills the sequence numbers, ciphers, MACs and sessionId
 * that sendPacket(), receivePacket() and auth() then share. ByteReader and the static write
 * helpers read and write the SSH wire types that every message uses.
 */
package com.norviro.mobile;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Minimal SSH-2 client for running commands on a webOS TV in developer mode.
 * Supports diffie-hellman-group14 key exchange, ssh-rsa / ecdsa-sha2-nistp256 host keys,
 * aes-ctr ciphers, hmac-sha2-256 / hmac-sha1 and RSA public-key authentication; no compression.
 */
final class WebOs {
    /**
     * Sent as the identification line and also hashed into the exchange hash, so both uses must
     * stay the same string.
     */
    static final String CLIENT_ID = "SSH-2.0-NorviroLive_1.0";
    /**
     * Modulus for the Diffie-Hellman exchange in handshake(), with generator 2; the server's
     * public value must fall strictly between 1 and this value minus 1.
     */
    static final BigInteger GROUP14_PRIME = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74"
            + "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437"
            + "4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
            + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF05"
            + "98DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB"
            + "9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
            + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF695581718"
            + "3995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
    /**
     * One generator shared by packet padding, the KEXINIT cookie and the private DH exponent.
     */
    static final SecureRandom RANDOM = new SecureRandom();

    /**
     * install() shows this message to the user only when it contains characters above U+0600;
     * other texts, such as "bad", become a generic message.
     */
    static final class SshError extends IOException { SshError(String m) { super(m); } }

    Socket socket;
    InputStream input;
    OutputStream output;
    String serverVersion;
    /**
     * Raw KEXINIT payloads, type byte included, kept because both go into the exchange hash.
     */
    byte[] clientKexInit, serverKexInit;
    /**
     * hash() picks its digest from the suffix of kex, so kex must be set before the first hash()
     * call; fp is the lowercase hex SHA-256 of the host key blob and stays empty until handshake()
     * finishes.
     */
    String kex, fp = "";
    /**
     * Sequence numbers count every packet in each direction from zero, including the unencrypted
     * ones before NEWKEYS, and feed each MAC; macLen is the number of MAC bytes written or read
     * per packet.
     */
    int macLen, seqIn, seqOut;
    /**
     * The first exchange hash; it salts every derived key and is signed inside the auth request.
     */
    byte[] sessionId;
    /**
     * Null until NEWKEYS; while null, packets are plaintext and framed on 8-byte blocks instead of
     * the 16-byte AES block.
     */
    Cipher encCipher, decCipher;
    Mac macIn, macOut;
    /**
     * localChannel is raised by one for each exec() call; exitCode holds the last exit-status, or
     * -1 if none arrived.
     */
    int localChannel = 0, exitCode;
    String outText;

    /**
     * Writes the low 32 bits big-endian; for example, 258 becomes 00 00 01 02.
     */
    static void writeU32(ByteArrayOutputStream b, long v) {
        b.write((int) (v >> 24) & 255);
        b.write((int) (v >> 16) & 255);
        b.write((int) (v >> 8) & 255);
        b.write((int) v & 255);
    }

    static void writeBytes(ByteArrayOutputStream b, byte[] v) {
        writeU32(b, v.length);
        b.write(v, 0, v.length);
    }

    static void writeString(ByteArrayOutputStream b, String v) {
        writeBytes(b, v.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Zero is encoded with no bytes. toByteArray() adds a leading 00 when the top bit is set, so
     * 128 is written as 00 80 with length 2.
     */
    static void writeMpint(ByteArrayOutputStream b, BigInteger value) {
        writeBytes(b, value.signum() == 0 ? new byte[0] : value.toByteArray());
    }

    /**
     * A stream read may return fewer bytes than asked, so it loops; a non-positive result counts
     * as a dropped connection.
     */
    void readFully(byte[] buffer, int offset, int length) throws IOException {
        for (int n; length > 0; offset += n, length -= n) {
            if ((n = input.read(buffer, offset, length)) <= 0) {
                throw new SshError("انقطع الاتصال بالتلفزيون");
            }
        }
    }

    /**
     * Frames one message as length, padding length, payload and random padding. The whole frame is
     * a multiple of the block size, with at least 4 padding bytes. Packets must be sent one at a
     * time in order, because the CTR stream and seqOut carry over from packet to packet.
     */
    void sendPacket(byte[] payload) throws Exception {
        int block = encCipher != null ? 16 : 8;
        // Example: a 20-byte payload with block 16 gives 25 % 16 = 9, so pad = 7 and the frame is
        // 32 bytes. A 10-byte payload with block 8 gives pad = 1, raised to 9, for a 24-byte
        // frame.
        int pad = block - (payload.length + 5) % block;
        if (pad < 4) {
            pad += block;
        }
        byte[] packet = new byte[payload.length + 5 + pad];
        int packetLength = packet.length - 4;
        packet[0] = (byte) (packetLength >> 24);
        packet[1] = (byte) (packetLength >> 16);
        packet[2] = (byte) (packetLength >> 8);
        packet[3] = (byte) packetLength;
        packet[4] = (byte) pad;
        System.arraycopy(payload, 0, packet, 5, payload.length);
        byte[] padding = new byte[pad];
        RANDOM.nextBytes(padding);
        System.arraycopy(padding, 0, packet, 5 + payload.length, pad);
        byte[] mac = null;
        if (macOut != null) {
            // The MAC covers the big-endian sequence number and the plaintext frame before
            // encryption.
            macOut.update(new byte[]{(byte) (seqOut >> 24), (byte) (seqOut >> 16), (byte) (seqOut >> 8), (byte) seqOut});
            macOut.update(packet);
            mac = macOut.doFinal();
        }
        // update() rather than doFinal() keeps the CTR counter running into the next packet.
        byte[] out = encCipher != null ? encCipher.update(packet) : packet;
        // Counted even before a MAC is in use, so the peer's count stays matched once MACs start.
        seqOut++;
        output.write(out);
        if (mac != null) {
            output.write(mac, 0, macLen);
        }
        output.flush();
    }

    /**
     * Decrypts the first block to learn the length, then reads and decrypts the rest, and checks
     * the MAC over the plaintext. It loops past empty payloads and the message types skipped
     * below, and throws on a disconnect message.
     */
    byte[] receivePacket() throws Exception {
        while (true) {
            int block = decCipher != null ? 16 : 8;
            byte[] first = new byte[block];
            readFully(first, 0, block);
            if (decCipher != null) {
                first = decCipher.update(first);
            }
            int packetLength = ((first[0] & 255) << 24) | ((first[1] & 255) << 16) | ((first[2] & 255) << 8) | (first[3] & 255);
            // Bounds the declared length so that garbage, such as a block decrypted with the wrong
            // key, cannot cause a huge allocation.
            if (packetLength < 5 || packetLength > 262144) {
                throw new SshError("انقطع الاتصال بالتلفزيون");
            }
            // Bytes still owed after the first block; the 4 accounts for the length field itself.
            byte[] rest = new byte[packetLength + 4 - block];
            readFully(rest, 0, rest.length);
            if (decCipher != null && rest.length > 0) {
                rest = decCipher.update(rest);
            }
            byte[] packet = new byte[4 + packetLength];
            System.arraycopy(first, 0, packet, 0, block);
            System.arraycopy(rest, 0, packet, block, rest.length);
            if (macIn != null) {
                byte[] received = new byte[macLen];
                readFully(received, 0, macLen);
                macIn.update(new byte[]{(byte) (seqIn >> 24), (byte) (seqIn >> 16), (byte) (seqIn >> 8), (byte) seqIn});
                macIn.update(packet);
                // Compares in constant time against the first macLen bytes of the computed HMAC.
                if (!MessageDigest.isEqual(Arrays.copyOf(macIn.doFinal(), macLen), received)) {
                    throw new SshError("انقطع الاتصال بالتلفزيون");
                }
            }
            seqIn++;
            int paddingLength = packet[4] & 255;
            // Payload size is the packet length minus the padding-length byte and the padding.
            int end = packetLength - 1 - paddingLength;
            if (end < 0) {
                throw new SshError("bad");
            }
            byte[] payload = Arrays.copyOfRange(packet, 5, 5 + end);
            if (payload.length == 0) {
                continue;
            }
            int type = payload[0] & 255;
            if (type == 2 || type == 4 || type == 7 || type == 53) {
                continue;      // ignore / debug / ext-info / userauth banner
            }
            if (type == 1) {
                throw new SshError("التلفزيون قطع الاتصال");
            }
            return payload;
        }
    }

    /**
     * The client's order wins: the first preferred name found in the server's list is returned.
     * For example, preferred "a,b" against offered "b,a" gives "a". Names must match exactly, and
     * no overlap throws.
     */
    static String pick(String preferred, String offered) throws IOException {
        String[] serverList = offered.split(",");
        for (String choice : preferred.split(",")) {
            for (String server : serverList) {
                if (choice.equals(server)) {
                    return choice;
                }
            }
        }
        throw new SshError("ما فيه طريقة اتصال مشتركة مع التلفزيون");
    }

    /**
     * The negotiated kex name chooses the digest: a name ending in "sha1" uses SHA-1, any other
     * uses SHA-256.
     */
    byte[] hash(byte[]... parts) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(kex.endsWith("sha1") ? "SHA-1" : "SHA-256");
        for (byte[] part : parts) {
            digest.update(part);
        }
        return digest.digest();
    }

    /**
     * Key derivation: hash(K, H, label, session id) gives the first block, and each further block
     * hashes K, H and everything produced so far, until the requested length is reached.
     * sharedSecret must already be an mpint with its length prefix. For example, a 32-byte key
     * under SHA-1 needs two 20-byte rounds, truncated from 40 to 32 bytes.
     */
    byte[] derive(byte[] sharedSecret, byte[] hashedData, char label, int length) throws Exception {
        ByteArrayOutputStream okm = new ByteArrayOutputStream();
        byte[] key = hash(sharedSecret, hashedData, new byte[]{(byte) label}, sessionId);
        okm.write(key, 0, key.length);
        while (okm.size() < length) {
            byte[] more = hash(sharedSecret, hashedData, okm.toByteArray());
            okm.write(more, 0, more.length);
        }
        return Arrays.copyOf(okm.toByteArray(), length);
    }

    /**
     * Strips leading zero bytes but keeps at least one, so {0,0} becomes {0}.
     */
    static byte[] trim(byte[] value) {
        int start = 0;
        while (start < value.length - 1 && value[start] == 0) {
            start++;
        }
        return Arrays.copyOfRange(value, start, value.length);
    }

    /**
     * Builds a DER SEQUENCE of two INTEGERs with a one-byte length, which suits P-256, where each
     * INTEGER takes at most 35 bytes.
     */
    static byte[] derSig(byte[] r, byte[] s) {
        byte[] rr = derInt(r);
        byte[] ss = derInt(s);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x30);
        out.write(rr.length + ss.length);
        out.write(rr, 0, rr.length);
        out.write(ss, 0, ss.length);
        return out.toByteArray();
    }

    /**
     * Restores a single leading zero when the high bit is set, so the INTEGER stays positive; for
     * example, 80 becomes 02 02 00 80.
     */
    static byte[] derInt(byte[] value) {
        value = trim(value);
        boolean pad = (value[0] & 128) != 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x02);
        out.write(value.length + (pad ? 1 : 0));
        if (pad) {
            out.write(0);
        }
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    /**
     * Checks the server's signature over the exchange hash for an ssh-rsa or ecdsa-sha2-nistp256
     * host key. Any other key type, a malformed blob or any exception gives false.
     */
    static boolean verify(byte[] hostKeyBlob, byte[] signatureBlob, byte[] hashedData) {
        try {
            ByteReader key = new ByteReader(hostKeyBlob, 0);
            String keyType = key.readString();
            ByteReader sig = new ByteReader(signatureBlob, 0);
            String sigName = sig.readString();
            byte[] sigData = sig.readBytes();
            if (keyType.equals("ssh-rsa")) {
                // An ssh-rsa blob stores the exponent before the modulus.
                BigInteger exponent = key.readMpint();
                BigInteger modulus = key.readMpint();
                PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
                // The digest follows the signature name; any name other than the two rsa-sha2 ones
                // falls back to SHA-1.
                Signature verifier = Signature.getInstance(sigName.equals("rsa-sha2-512") ? "SHA512withRSA"
                        : sigName.equals("rsa-sha2-256") ? "SHA256withRSA" : "SHA1withRSA");
                verifier.initVerify(pub);
                verifier.update(hashedData);
                return verifier.verify(sigData);
            }
            if (keyType.equals("ecdsa-sha2-nistp256")) {
                key.readString();                       // curve id
                byte[] point = key.readBytes();         // 04 x y
                // 65 bytes means the uncompressed form: a 04 marker, a 32-byte x and a 32-byte y.
                if (point.length == 65 && point[0] == 4) {
                    AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
                    parameters.init(new ECGenParameterSpec("secp256r1"));
                    ECParameterSpec params = parameters.getParameterSpec(ECParameterSpec.class);
                    ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(point, 1, 33)),
                            new BigInteger(1, Arrays.copyOfRange(point, 33, 65)));
                    PublicKey pub = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, params));
                    // SSH carries r and s as mpints, while the JCA verifier expects DER, so
                    // derSig() converts them.
                    ByteReader es = new ByteReader(sigData, 0);
                    byte[] rr = es.readBytes();         // mpint → may carry leading 0
                    byte[] ss = es.readBytes();
                    Signature verifier = Signature.getInstance("SHA256withECDSA");
                    verifier.initVerify(pub);
                    verifier.update(hashedData);
                    return verifier.verify(derSig(rr, ss));
                }
            }
        } catch (Exception ignored) {
            // fall through
        }
        return false;
    }

    /**
     * Runs version exchange, KEXINIT, group14 Diffie-Hellman, host-key check and NEWKEYS, then
     * installs AES-CTR and HMAC for both directions. Every packet after this call is encrypted. It
     * needs socket streams in input and output and must run before auth().
     */
    void handshake() throws Exception {
        output.write((CLIENT_ID + "\r\n").getBytes(StandardCharsets.US_ASCII));
        output.flush();
        StringBuilder line = new StringBuilder();
        byte[] oneByte = new byte[1];
        // Lines before the server's "SSH-" line are skipped, but the search gives up after 8192
        // bytes in all.
        for (int i = 0; i < 8192; i++) {
            readFully(oneByte, 0, 1);
            if (oneByte[0] == '\n') {
                String text = line.toString().replace("\r", "");
                if (text.startsWith("SSH-")) {
                    serverVersion = text;
                    break;
                }
                line.setLength(0);
            } else {
                line.append((char) oneByte[0]);
            }
        }
        if (serverVersion == null) {
            throw new SshError("ما وصل رد من التلفزيون");
        }
        // KEXINIT payload: type 20, a 16-byte random cookie, ten name-lists, a
        // first-kex-packet-follows flag and a reserved uint32.
        ByteArrayOutputStream kexInit = new ByteArrayOutputStream();
        kexInit.write(20);
        byte[] cookie = new byte[16];
        RANDOM.nextBytes(cookie);
        kexInit.write(cookie, 0, 16);
        // List order: kex, host key, cipher client-to-server and server-to-client, MAC both ways,
        // compression both ways, languages both ways.
        String[] mine = {
                "diffie-hellman-group14-sha256,diffie-hellman-group14-sha1"
                , "rsa-sha2-256,rsa-sha2-512,ssh-rsa,ecdsa-sha2-nistp256"
                , "aes128-ctr,aes256-ctr,aes192-ctr"
                , "aes128-ctr,aes256-ctr,aes192-ctr"
                , "hmac-sha2-256,hmac-sha1"
                , "hmac-sha2-256,hmac-sha1"
                , "none"
                , "none"
                , ""
                , ""
        };
        for (String value : mine) {
            writeString(kexInit, value);
        }
        kexInit.write(0);
        writeU32(kexInit, 0);
        clientKexInit = kexInit.toByteArray();
        sendPacket(clientKexInit);
        serverKexInit = receivePacket();
        if (serverKexInit[0] != 20) {
            throw new SshError("kexinit");
        }
        // Offset 17 skips the type byte and the cookie.
        ByteReader reader = new ByteReader(serverKexInit, 17);
        String kexAlgs = reader.readString();
        String hostKeyAlgs = reader.readString();
        String cipherC2s = reader.readString();
        // The server-to-client lists are read only to move the cursor; the cipher and MAC chosen
        // from the client-to-server lists serve both directions.
        reader.readString();
        String macC2s = reader.readString();
        reader.readString();
        kex = pick("diffie-hellman-group14-sha256,diffie-hellman-group14-sha1", kexAlgs);
        // The result only confirms an overlap; verify() reads the actual algorithm from the key
        // and signature blobs.
        pick("rsa-sha2-256,rsa-sha2-512,ssh-rsa,ecdsa-sha2-nistp256", hostKeyAlgs);
        String cipherName = pick("aes128-ctr,aes256-ctr,aes192-ctr", cipherC2s);
        String macName = pick("hmac-sha2-256,hmac-sha1", macC2s);
        byte[] exponentBytes = new byte[32];
        RANDOM.nextBytes(exponentBytes);
        // A 256-bit random private exponent x, giving the public value e = 2^x mod p.
        BigInteger exponent = new BigInteger(1, exponentBytes);
        BigInteger e = BigInteger.valueOf(2).modPow(exponent, GROUP14_PRIME);
        ByteArrayOutputStream dhInit = new ByteArrayOutputStream();
        // KEXDH_INIT is type 30; the reply must be type 31, carrying the host key, f and the
        // signature.
        dhInit.write(30);
        writeMpint(dhInit, e);
        sendPacket(dhInit.toByteArray());
        byte[] dhReply = receivePacket();
        if (dhReply[0] != 31) {
            throw new SshError("kexdh");
        }
        ByteReader replyReader = new ByteReader(dhReply, 1);
        byte[] hostKey = replyReader.readBytes();
        BigInteger serverE = replyReader.readMpint();
        byte[] serverSig = replyReader.readBytes();
        // Rejects a server value of 1 or less, or p minus 1 or more.
        if (serverE.compareTo(BigInteger.ONE) <= 0 || serverE.compareTo(GROUP14_PRIME.subtract(BigInteger.ONE)) >= 0) {
            throw new SshError("kex");
        }
        BigInteger secret = serverE.modPow(exponent, GROUP14_PRIME);
        // Exchange-hash input in a fixed order: both version strings, both KEXINITs, host key, e,
        // f and the shared secret. Any change in order or encoding breaks verification.
        ByteArrayOutputStream hashInput = new ByteArrayOutputStream();
        writeString(hashInput, CLIENT_ID);
        writeString(hashInput, serverVersion);
        writeBytes(hashInput, clientKexInit);
        writeBytes(hashInput, serverKexInit);
        writeBytes(hashInput, hostKey);
        writeMpint(hashInput, e);
        writeMpint(hashInput, serverE);
        writeMpint(hashInput, secret);
        byte[] digest = hash(hashInput.toByteArray());
        if (!verify(hostKey, serverSig, digest)) {
            throw new SshError("توقيع التلفزيون غير صحيح");
        }
        // 64 hex characters; install() compares them with the value stored for this host.
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(hostKey)) {
            hex.append(String.format("%02x", b));
        }
        fp = hex.toString();
        // Only the first exchange sets the session id.
        if (sessionId == null) {
            sessionId = digest;
        }
        // Both NEWKEYS messages travel unencrypted, because the ciphers and MACs are assigned only
        // after they are exchanged.
        sendPacket(new byte[]{21});
        if (receivePacket()[0] != 21) {
            throw new SshError("newkeys");
        }
        // derive() needs K in mpint form with its length prefix, not the bare number.
        ByteArrayOutputStream secretMpint = new ByteArrayOutputStream();
        writeMpint(secretMpint, secret);
        byte[] secretBytes = secretMpint.toByteArray();
        // aes256 needs 32 bytes, aes192 needs 24 and aes128 needs 16.
        int keyLength = cipherName.startsWith("aes256") ? 32 : cipherName.startsWith("aes192") ? 24 : 16;
        boolean sha1Mac = macName.equals("hmac-sha1");
        macLen = sha1Mac ? 20 : 32;
        // Labels A to F give: IV out, IV in, key out, key in, MAC key out, MAC key in. IVs are 16
        // bytes, the AES block size.
        byte[] ivOut = derive(secretBytes, digest, 'A', 16);
        byte[] ivIn = derive(secretBytes, digest, 'B', 16);
        byte[] encKey = derive(secretBytes, digest, 'C', keyLength);
        byte[] decKey = derive(secretBytes, digest, 'D', keyLength);
        byte[] macOutKey = derive(secretBytes, digest, 'E', macLen);
        byte[] macInKey = derive(secretBytes, digest, 'F', macLen);
        encCipher = Cipher.getInstance("AES/CTR/NoPadding");
        encCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encKey, "AES"), new IvParameterSpec(ivOut));
        decCipher = Cipher.getInstance("AES/CTR/NoPadding");
        decCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(decKey, "AES"), new IvParameterSpec(ivIn));
        String macAlgorithm = sha1Mac ? "HmacSHA1" : "HmacSHA256";
        macOut = Mac.getInstance(macAlgorithm);
        macOut.init(new SecretKeySpec(macOutKey, macAlgorithm));
        macIn = Mac.getInstance(macAlgorithm);
        macIn.init(new SecretKeySpec(macInKey, macAlgorithm));
    }

    /**
     * Reads a DER length at the shared cursor pos[0] and advances it. The short form is below 128;
     * the long form gives up to 3 following bytes, so 82 01 0A gives 266.
     */
    static int derLen(byte[] d, int[] pos) throws IOException {
        int first = d[pos[0]++] & 255;
        if (first < 128) {
            return first;
        }
        int count = first & 127;
        if (count > 3) {
            throw new SshError("der");
        }
        int value = 0;
        for (int i = 0; i < count; i++) {
            value = (value << 8) | (d[pos[0]++] & 255);
        }
        return value;
    }

    /**
     * Checks the tag, reads the length, checks the bounds, then returns the content and moves the
     * cursor past it.
     */
    static byte[] derItem(byte[] d, int[] pos, int tag) throws IOException {
        if (pos[0] >= d.length || (d[pos[0]] & 255) != tag) {
            throw new SshError("der");
        }
        pos[0]++;
        int length = derLen(d, pos);
        if (pos[0] + length > d.length) {
            throw new SshError("der");
        }
        byte[] value = Arrays.copyOfRange(d, pos[0], pos[0] + length);
        pos[0] += length;
        return value;
    }

    /**
     * The public parts go into the ssh-rsa key blob; the private key signs the auth request.
     */
    static final class RsaKey {
        BigInteger modulus, publicExponent;
        PrivateKey privateKey;
    }

    /**
     * A PKCS#1 key is a SEQUENCE of nine INTEGERs: version, n, e, d, p, q, d mod (p-1), d mod
     * (q-1) and the CRT coefficient. The version at index 0 is not used.
     */
    static RsaKey parsePkcs1(byte[] der) throws Exception {
        byte[] body = derItem(der, new int[]{0}, 0x30);
        int[] pos = new int[]{0};
        BigInteger[] value = new BigInteger[9];
        for (int i = 0; i < 9; i++) {
            value[i] = new BigInteger(derItem(body, pos, 0x02));
        }
        RsaKey result = new RsaKey();
        result.modulus = value[1];
        result.publicExponent = value[2];
        result.privateKey = KeyFactory.getInstance("RSA").generatePrivate(
                new RSAPrivateCrtKeySpec(value[1], value[2], value[3], value[4], value[5], value[6], value[7], value[8]));
        return result;
    }

    /**
     * Collects the base64 lines between BEGIN and END, skipping header lines that contain a colon.
     * If DEK-Info is present, it decrypts with AES-CBC using a key built by repeated MD5, then
     * unwraps PKCS#8 when the PEM says so. A decrypt or parse failure both give the same
     * wrong-passphrase message.
     */
    static RsaKey keyFromPem(String pem, String passphrase) throws Exception {
        SshError bad = new SshError("الرمز غلط — اكتب الرمز اللي يطلع في تطبيق «Developer Mode» بالتلفزيون");
        StringBuilder base64 = new StringBuilder();
        String dekInfo = null;
        boolean inside = false;
        for (String line : pem.replace("\r", "").split("\n")) {
            if (line.startsWith("DEK-Info:")) {
                dekInfo = line;
            }
            if (line.startsWith("-----BEGIN")) {
                inside = true;
            } else if (line.startsWith("-----END")) {
                break;
            } else if (inside && line.length() > 0 && !line.contains(":")) {
                base64.append(line.trim());
            }
        }
        byte[] der = Base64.decode(base64.toString(), Base64.DEFAULT);
        if (dekInfo != null) {
            String[] parts = dekInfo.substring(9).trim().split(",");
            if (parts.length != 2) {
                throw bad;
            }
            int keyLength;
            switch (parts[0].trim()) {
                case "AES-128-CBC":
                    keyLength = 16;
                    break;
                case "AES-192-CBC":
                    keyLength = 24;
                    break;
                case "AES-256-CBC":
                    keyLength = 32;
                    break;
                default:
                    throw new SshError("نوع المفتاح غير مدعوم");
            }
            String ivHex = parts[1].trim();
            byte[] iv = new byte[ivHex.length() / 2];
            for (int i = 0; i < iv.length; i++) {
                iv[i] = (byte) Integer.parseInt(ivHex.substring(i * 2, i * 2 + 2), 16);
            }
            byte[] passBytes = passphrase.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream keyMaterial = new ByteArrayOutputStream();
            byte[] block = new byte[0];
            // Each round is MD5(previous block, passphrase, first 8 IV bytes). AES-128 needs one
            // 16-byte round and AES-256 needs two, for 32 bytes.
            while (keyMaterial.size() < keyLength) {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(block);
                md5.update(passBytes);
                md5.update(iv, 0, 8);
                block = md5.digest();
                keyMaterial.write(block, 0, block.length);
            }
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(keyMaterial.toByteArray(), keyLength), "AES"),
                        new IvParameterSpec(iv));
                // A wrong passphrase usually fails the PKCS5 padding check here, which turns into
                // the same message.
                der = cipher.doFinal(der);
            } catch (Exception ex) {
                throw bad;
            }
        }
        // Decided from the PEM text. PKCS#8 wraps the key as SEQUENCE {version, algorithm
        // SEQUENCE, OCTET STRING}, and the octet string holds the PKCS#1 key.
        if (pem.contains("BEGIN PRIVATE KEY")) {
            byte[] pkcs8 = derItem(der, new int[]{0}, 0x30);
            int[] pos = new int[]{0};
            derItem(pkcs8, pos, 0x02);
            derItem(pkcs8, pos, 0x30);
            der = derItem(pkcs8, pos, 0x04);
        }
        try {
            return parsePkcs1(der);
        } catch (Exception ex) {
            throw bad;
        }
    }

    /**
     * Requests the ssh-userauth service (5 and then 6), then tries publickey auth with
     * rsa-sha2-256 and then ssh-rsa. Reply 52 succeeds, 51 moves to the next algorithm, and
     * anything else throws. sessionId must be set by handshake().
     */
    void auth(String username, RsaKey key) throws Exception {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(5);
        writeString(request, "ssh-userauth");
        sendPacket(request.toByteArray());
        if (receivePacket()[0] != 6) {
            throw new SshError("userauth");
        }
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        writeString(blob, "ssh-rsa");
        writeMpint(blob, key.publicExponent);
        writeMpint(blob, key.modulus);
        byte[] keyBlob = blob.toByteArray();
        for (String algorithm : new String[]{"rsa-sha2-256", "ssh-rsa"}) {
            ByteArrayOutputStream signedData = new ByteArrayOutputStream();
            signedData.write(50);
            writeString(signedData, username);
            writeString(signedData, "ssh-connection");
            writeString(signedData, "publickey");
            // TRUE means a signature follows in this request.
            signedData.write(1);
            writeString(signedData, algorithm);
            writeBytes(signedData, keyBlob);
            ByteArrayOutputStream sigInput = new ByteArrayOutputStream();
            // The signature covers the session id as a string, followed by the request as built so
            // far.
            writeBytes(sigInput, sessionId);
            byte[] data = signedData.toByteArray();
            sigInput.write(data, 0, data.length);
            Signature signature = Signature.getInstance(algorithm.equals("ssh-rsa") ? "SHA1withRSA" : "SHA256withRSA");
            signature.initSign(key.privateKey);
            signature.update(sigInput.toByteArray());
            ByteArrayOutputStream signatureBlob = new ByteArrayOutputStream();
            writeString(signatureBlob, algorithm);
            writeBytes(signatureBlob, signature.sign());
            // Appended only after signing, so the signature never covers itself.
            writeBytes(signedData, signatureBlob.toByteArray());
            sendPacket(signedData.toByteArray());
            int reply = receivePacket()[0];
            if (reply == 52) {
                return;
            }
            if (reply != 51) {
                throw new SshError("auth");
            }
        }
        throw new SshError("التلفزيون رفض المفتاح — تأكد من الرمز وإن «Key Server» شغّال");
    }

    /**
     * Opens a session channel with a 2 MiB window and 32768-byte max packet, then runs command.
     * stdin is streamed under the server's window, and stdout and stderr are merged into outText.
     * It returns once the server closes the channel. stopWhen can close the channel early once the
     * output so far satisfies it.
     */
    void exec(String command, byte[] stdin, Stop stopWhen) throws Exception {
        localChannel++;
        int channel = localChannel;
        ByteArrayOutputStream open = new ByteArrayOutputStream();
        open.write(90);
        writeString(open, "session");
        writeU32(open, channel);
        writeU32(open, 2 * 1024 * 1024);
        writeU32(open, 32768);
        sendPacket(open.toByteArray());
        int openReply;
        // Packets other than 91 (confirmation) or 92 (failure) are dropped while waiting.
        do {
            byte[] confirmation = receivePacket();
            openReply = confirmation[0];
            if (openReply == 91) {
                ByteReader reader = new ByteReader(confirmation, 1);
                // The echoed local channel is skipped, and incoming channel numbers are not
                // compared.
                reader.readU32();
                long serverChannel = reader.readU32() & 0xFFFFFFFFL;
                long remoteWindow = reader.readU32() & 0xFFFFFFFFL;
                long maxPacket = reader.readU32() & 0xFFFFFFFFL;
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                request.write(98);
                writeU32(request, serverChannel);
                writeString(request, "exec");
                request.write(1);
                writeString(request, command);
                sendPacket(request.toByteArray());
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                exitCode = -1;
                // With no stdin, no data or EOF is sent, so the flag starts true.
                boolean eofSent = stdin == null;
                boolean execAccepted = false;
                boolean closeReceived = false;
                boolean closeSent = false;
                int stdinOffset = 0;
                long consumedSinceAdjust = 0;
                while (true) {
                    if (execAccepted && !closeReceived && !eofSent && remoteWindow > 0) {
                        // For example, max packet 32768 allows 32704, the cap is 30000 and 10000
                        // bytes remain, so the chunk is 10000.
                        int chunk = (int) Math.min(Math.min(maxPacket - 64, remoteWindow), Math.min(30000, stdin.length - stdinOffset));
                        ByteArrayOutputStream data = new ByteArrayOutputStream();
                        data.write(94);
                        writeU32(data, serverChannel);
                        writeBytes(data, Arrays.copyOfRange(stdin, stdinOffset, stdinOffset + chunk));
                        sendPacket(data.toByteArray());
                        remoteWindow -= chunk;
                        stdinOffset += chunk;
                        if (stdinOffset >= stdin.length) {
                            ByteArrayOutputStream eof = new ByteArrayOutputStream();
                            eof.write(96);
                            writeU32(eof, serverChannel);
                            sendPacket(eof.toByteArray());
                            eofSent = true;
                        }
                        // Skipping the read lets stdin go out back to back; once the window hits
                        // zero, the loop reads until a window adjust arrives.
                        continue;                     // keep sending while the window allows it
                    }
                    if (closeReceived) {
                        if (!closeSent) {
                            // A failure sending the reply close is ignored, because the output is
                            // already complete.
                            try {
                                ByteArrayOutputStream close = new ByteArrayOutputStream();
                                close.write(97);
                                writeU32(close, serverChannel);
                                sendPacket(close.toByteArray());
                            } catch (Exception ignored) {
                            }
                        }
                        outText = new String(output.toByteArray(), StandardCharsets.UTF_8);
                        return;
                    }
                    byte[] packet = receivePacket();
                    int type = packet[0] & 255;
                    if (type == 93) {
                        ByteReader adjustReader = new ByteReader(packet, 1);
                        adjustReader.readU32();
                        // The added amount is unsigned.
                        remoteWindow += adjustReader.readU32() & 0xFFFFFFFFL;
                    } else if (type == 94 || type == 95) {
                        ByteReader dataReader = new ByteReader(packet, 1);
                        dataReader.readU32();
                        // Extended data carries a type code before its bytes; the code is dropped,
                        // so stderr mixes into the same buffer.
                        if ((packet[0] & 255) == 95) {
                            dataReader.readU32();
                        }
                        byte[] data = dataReader.readBytes();
                        output.write(data, 0, data.length);
                        consumedSinceAdjust += data.length;
                        // After more than 512 KiB is consumed, that amount is handed back as
                        // window so the 2 MiB window never runs dry on long output.
                        if (consumedSinceAdjust > 512 * 1024) {
                            ByteArrayOutputStream adjust = new ByteArrayOutputStream();
                            adjust.write(93);
                            writeU32(adjust, serverChannel);
                            writeU32(adjust, consumedSinceAdjust);
                            sendPacket(adjust.toByteArray());
                            consumedSinceAdjust = 0;
                        }
                    } else if (type == 97) {
                        closeReceived = true;
                    } else if (type == 98) {
                        ByteReader requestReader = new ByteReader(packet, 1);
                        requestReader.readU32();
                        String requestType = requestReader.readString();
                        requestReader.readBoolean();
                        if (requestType.equals("exit-status")) {
                            // Any other request type leaves exitCode at -1.
                            exitCode = requestReader.readU32();
                        }
                    } else if (type == 99) {
                        execAccepted = true;
                    } else if (type == 100) {
                        throw new SshError("الأمر انرفض");
                    }
                    // Checked only once exec is accepted and stdin is finished, and only one close
                    // is sent. The loop still waits for the server's close before returning.
                    if (execAccepted && eofSent && !closeSent && stopWhen != null
                            && stopWhen.stop(new String(output.toByteArray(), StandardCharsets.UTF_8))) {
                        ByteArrayOutputStream close = new ByteArrayOutputStream();
                        close.write(97);
                        writeU32(close, serverChannel);
                        sendPacket(close.toByteArray());
                        closeSent = true;
                    }
                }
            }
        } while (openReply != 92);
        throw new SshError("التلفزيون رفض فتح جلسة");
    }

    /**
     * Gets the whole decoded output so far and returns true to end the command early.
     */
    interface Stop { boolean stop(String soFar); }

    /** Downloads the TV's RSA key from its Key Server on port 9991. */
    static String getPem(String host) throws IOException {
        // Connects directly with a 6 s connect timeout and an 8 s read timeout. It sends an
        // HTTP/1.0 GET and returns the body only for a 200 status.
        try (Socket socket = new Socket(Proxy.NO_PROXY)) {
            socket.connect(new InetSocketAddress(host, 9991), 6000);
            socket.setSoTimeout(8000);
            OutputStream out = socket.getOutputStream();
            out.write(("GET /webos_rsa HTTP/1.0\r\nHost: " + host + ":9991\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream input = socket.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] block = new byte[8192];
            // Stops at end of stream or once 64 KiB or more is collected.
            for (int n; (n = input.read(block)) > 0 && data.size() < 65536; ) {
                data.write(block, 0, n);
            }
            String response = new String(data.toByteArray(), StandardCharsets.ISO_8859_1);
            int split = response.indexOf("\r\n\r\n");
            if (!response.startsWith("HTTP/") || split < 0) {
                throw new IOException("bad");
            }
            String status = response.substring(0, response.indexOf("\r\n"));
            if (!status.matches("HTTP/1\\.[01] 200.*")) {
                throw new IOException(status);
            }
            return response.substring(split + 4);
        }
    }

    /**
     * Prefers the "errorText" value from JSON output, up to 160 characters. Otherwise it returns
     * the trimmed text cut to 120 characters, or a fixed message when the text is empty or null.
     */
    static String shortErr(String text) {
        Matcher matcher = Pattern.compile("\"errorText\"\\s*:\\s*\"([^\"]{1,160})\"").matcher(text == null ? "" : text);
        if (matcher.find()) {
            return matcher.group(1);
        }
        String trimmed = text == null ? "" : text.trim();
        if (trimmed.isEmpty()) {
            return "ما وصل رد";
        }
        return trimmed.length() > 120 ? trimmed.substring(0, 120) : trimmed;
    }

    /**
     * Uploads the IPK to the TV and installs it through webOS dev mode.
     * Returns "" on success, or an error message.
     */
    static String install(String host, String typedPassphrase, byte[] ipk,
                          SharedPreferences prefs, Say say) {
        // Returns "" on success or a user message, and never throws. Order: fetch key, decrypt,
        // connect, handshake, check fingerprint, authenticate, upload, install, clean up, launch.
        String pem;
        try {
            pem = getPem(host);
        } catch (Exception ex) {
            return "ما قدرت آخذ المفتاح من التلفزيون — افتح تطبيق «Developer Mode» وشغّل «Key Server»";
        }
        // The body must at least contain a PEM private-key marker before parsing is tried.
        if (!pem.contains("PRIVATE KEY")) {
            return "التلفزيون ما رجّع مفتاح صحيح";
        }
        WebOs os = new WebOs();
        try {
            RsaKey key = keyFromPem(pem, typedPassphrase.trim());
            os.socket = new Socket(Proxy.NO_PROXY);
            try {
                // The SSH service listens on 9922; a connect failure gets its own message.
                os.socket.connect(new InetSocketAddress(host, 9922), 6000);
            } catch (Exception ex) {
                return "ما قدرت أتصل بالتلفزيون — تأكد إن «Developer Mode» شغّال";
            }
            // The 30 s read timeout bounds every blocking read, including waiting for install
            // output.
            os.socket.setSoTimeout(30000);
            os.socket.setTcpNoDelay(true);
            os.input = os.socket.getInputStream();
            os.output = os.socket.getOutputStream();
            os.handshake();
            // Pins the host key per host on first use. A mismatch stops before authenticating, and
            // a new fingerprint is saved only after auth succeeds.
            String remembered = prefs.getString("lgfp_" + host, "");
            if (!remembered.isEmpty() && !remembered.equals(os.fp)) {
                return "بصمة التلفزيون تغيّرت عن آخر مرة — لو أعدت ضبط التلفزيون شغّل «Developer Mode» من جديد وجرّب";
            }
            os.auth("prisoner", key);
            if (remembered.isEmpty()) {
                prefs.edit().putString("lgfp_" + host, os.fp).apply();
            }
            say.say("جاري رفع التطبيق للتلفزيون…");
            // The package goes in as the command's stdin; an exit code above 0 fails, while -1 (no
            // status) passes.
            os.exec("mkdir -p /media/developer/temp && cat > /media/developer/temp/norviro.ipk", ipk, null);
            if (os.exitCode > 0) {
                return "ما قدرت أرفع الملف للتلفزيون";
            }
            say.say("جاري التثبيت على التلفزيون…");
            // The subscribed call keeps streaming, so the predicate closes the channel once the
            // output shows success or failure markers.
            os.exec("luna-send-pub -i -f luna://com.webos.appInstallService/dev/install"
                    + " '{\"id\":\"com.ares.defaultName\",\"ipkUrl\":\"/media/developer/temp/norviro.ipk\",\"subscribe\":true}'",
                    null, soFar -> soFar.contains("\"installed\"") || soFar.contains("failed")
                            || soFar.contains("errorText") || soFar.contains("\"returnValue\": false") || soFar.contains("\"returnValue\":false"));
            // Saved before the cleanup exec overwrites outText.
            String result = os.outText;
            try {
                os.exec("rm -f /media/developer/temp/norviro.ipk", null, null);
            } catch (Exception ignored) {
                // cleanup failure is ignored
            }
            // Success is judged only by the "installed" token.
            if (!result.contains("\"installed\"")) {
                return "ما انثبّت: " + shortErr(result);
            }
            try {
                os.exec("luna-send-pub -n 1 luna://com.webos.applicationManager/launch '{\"id\":\"com.norviro.live\"}'", null, null);
            } catch (Exception ignored) {
                // a failed launch does not fail the install
            }
        } catch (SshError error) {
            // Messages with a character above U+0600 are returned as they are; any other message
            // becomes the generic disconnect text.
            String message = error.getMessage() != null ? error.getMessage() : "";
            for (char c : message.toCharArray()) {
                if (c > 0x0600) {
                    return message;          // already an Arabic message
                }
            }
            return "انقطع الاتصال بالتلفزيون";
        } catch (Exception ex) {
            return "انقطع الاتصال بالتلفزيون";
        } finally {
            // Runs on every path, including the early returns, so the socket is always closed.
            try {
                if (os.socket != null) {
                    os.socket.close();
                }
            } catch (Exception ignored) {
            }
        }
        return "";
    }

    /**
     * Progress callback, called before the upload and before the install.
     */
    interface Say { void say(String message); }

    /**
     * A cursor over SSH wire fields; each read checks bounds and throws SshError("bad") on
     * overrun.
     */
    static final class ByteReader {
        final byte[] data;
        int offset;

        ByteReader(byte[] data, int offset) {
            this.data = data;
            this.offset = offset;
        }

        /**
         * Returns a signed int; callers mask with 0xFFFFFFFFL where the field is unsigned.
         */
        int readU32() throws IOException {
            if (offset + 4 > data.length) {
                throw new SshError("bad");
            }
            int value = ((data[offset] & 255) << 24) | ((data[offset + 1] & 255) << 16)
                    | ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255);
            offset += 4;
            return value;
        }

        byte[] readBytes() throws IOException {
            int length = readU32();
            // A length with the top bit set reads as negative and is rejected.
            if (length < 0 || offset + length > data.length) {
                throw new SshError("bad");
            }
            byte[] value = Arrays.copyOfRange(data, offset, offset + length);
            offset += length;
            return value;
        }

        String readString() throws IOException {
            return new String(readBytes(), StandardCharsets.UTF_8);
        }

        BigInteger readMpint() throws IOException {
            byte[] bytes = readBytes();
            // Empty means zero; otherwise the two's-complement reading keeps a leading 00
            // positive.
            return bytes.length == 0 ? BigInteger.ZERO : new BigInteger(bytes);
        }

        /**
         * Any nonzero byte is true.
         */
        boolean readBoolean() throws IOException {
            if (offset >= data.length) {
                throw new SshError("bad");
            }
            return data[offset++] != 0;
        }
    }
}
