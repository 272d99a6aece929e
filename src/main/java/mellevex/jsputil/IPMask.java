package mellevex.jsputil;

/** An IPv4 address with the number of its leading bits that count: a.b.c.d[/bits], all 32 bits when none are given. */
public class IPMask {
    long address = 0;
    int bits = 32;

    public IPMask(String mask) {
        String[] parts = mask.trim().split("/");
        if (parts.length > 1) bits = Integer.parseInt(parts[1]);
        String[] octets = parts[0].split("\\.");
        if (octets.length != 4) throw new IllegalArgumentException("not an IP mask: " + mask);
        for (String octet : octets) address = (address << 8) | Integer.parseInt(octet);
    }

    /** @return true when every address of other lies in this mask */
    public boolean contains(IPMask other) {
        long netmask = (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
        return bits <= other.bits && ((address ^ other.address) & netmask) == 0;
    }

    /** @return the number of bits that count: the higher, the more specific */
    public long getMask() {
        return bits;
    }
}
