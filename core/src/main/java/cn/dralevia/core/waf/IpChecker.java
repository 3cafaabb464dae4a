/*
 * Holds a list of IPv4 rules and answers whether an address falls in any of them. addRule parses
 * single addresses, CIDR blocks and last-octet ranges into inclusive numeric intervals; contains
 * converts the address to an unsigned 32-bit value held in a long and scans the intervals in
 * insertion order.
 */
package cn.dralevia.core.waf;

import java.util.ArrayList;
import java.util.List;

public class IpChecker {

    private final List<Rule> rules = new ArrayList<>();

    public void addRule(String rule) {
        rules.add(parseRule(rule));
    }

    /**
     * Returns true on the first matching interval and false when no rules have been added; a
     * malformed ip throws IllegalArgumentException or NumberFormatException from ipToLong.
     */
    public boolean contains(String ip) {
        long target = ipToLong(ip);
        for (Rule rule : rules) {
            if (rule.contains(target)) {
                return true;
            }
        }
        return false;
    }

    private static long ipToLong(String ipAddress) {
        String[] octets = ipAddress.split("\\.");
        if (octets.length != 4) {
            throw new IllegalArgumentException("Invalid IP address: " + ipAddress);
        }
        long result = 0;
        for (String octet : octets) {
            int value = Integer.parseInt(octet);
            if (value < 0 || value > 255) {
                throw new IllegalArgumentException("Invalid IP octet: " + value);
            }
            result = (result << 8) | value;
        }
        return result;
    }

    private static Rule parseRule(String rule) {
        if (rule.contains("/")) {
            String[] parts = rule.split("/");
            if (parts.length != 2) {
                throw new IllegalArgumentException("Invalid CIDR format: " + rule);
            }
            String ipStr = parts[0];
            int maskBits = Integer.parseInt(parts[1]);
            if (maskBits < 0 || maskBits > 32) {
                throw new IllegalArgumentException("Mask bits out of range: " + maskBits);
            }
            long ip = ipToLong(ipStr);
            // The final AND keeps the mask to 32 bits; /24 gives 0xFFFFFF00.
            long mask = maskBits == 0 ? 0L : (0xFFFFFFFFL << (32 - maskBits)) & 0xFFFFFFFFL;
            long network = ip & mask;
            long broadcast = (network | (~mask)) & 0xFFFFFFFFL;
            long start = network + 1;
            long end = broadcast - 1;
            if (maskBits == 32) {
                start = ip;
                end = ip;
            } else if (maskBits == 31) {
                start = network;
                end = broadcast;
            }
            return new Rule(start, end);
        } else if (rule.contains("-")) {
            String[] parts = rule.split("-");
            if (parts.length != 2) {
                throw new IllegalArgumentException("Invalid range format: " + rule);
            }
            String startStr = parts[0];
            String endStr = parts[1];
            String[] startOctets = startStr.split("\\.");
            if (startOctets.length != 4) {
                throw new IllegalArgumentException("Invalid IP range: " + rule);
            }
            Integer.parseInt(startOctets[3]);
            int endLast = Integer.parseInt(endStr);
            // Construct full end IP
            String endIp = String.format("%s.%s.%s.%d", startOctets[0], startOctets[1], startOctets[2], endLast);
            long start = ipToLong(startStr);
            long end = ipToLong(endIp);
            return new Rule(start, end);
        } else {
            long ip = ipToLong(rule);
            return new Rule(ip, ip);
        }
    }

    private static class Rule {
        private final long start;
        private final long end;

        public Rule(long start, long end) {
            if (start > end) {
                throw new IllegalArgumentException("Start IP must be less than or equal to end IP");
            }
            this.start = start;
            this.end = end;
        }

        public boolean contains(long ip) {
            return ip >= start && ip <= end;
        }
    }


}
