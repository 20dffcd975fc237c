/*
 * Runs the system ping command against a host and turns its round-trip summary into a whole
 * number. ping starts the process and checks once a second, up to the timeout, whether it has
 * exited. It then scans the output for the min/avg/max/mdev line. pingDefaultGroup fixes the
 * chosen summary field to the average, and any failure yields -1.
 */
package com.bradania.android.sdk.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Pinger {
    /**
     * Ping any host
     *
     * @param hostname    name or ip
     * @param count       number of packets to send
     * @param timeout     timeout in seconds
     * @param interval    interval between packets in seconds
     * @param group       group of the min/avg/max/mdev summary to return (1 to 4)
     * @return the extracted value or -1 on error
     */
    public static int ping(String hostname, int count, int timeout, double interval, int group) {
        try {
            // The name is resolved as the app's own connections resolve it, so ping reaches the same address.
            java.lang.Process process = Runtime.getRuntime().exec("ping -c " + count + " -i " + interval + " -w " + timeout + " " + InetAddress.getByName(hostname).getHostAddress());

            int secondsWaited = 0;

            //Check if process is exited
            while (secondsWaited <= timeout) {
                try {
                    SdkLogger.logMessage("process exit value -> " + process.exitValue());
                    break;
                } catch (Throwable t) {
                    SdkLogger.logMessage("@ Ping process error -> " + t.getMessage());
                    CommonUtils.sleep(1000);
                    secondsWaited++;
                }
            }

            BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));

            float result;

            String line;

            // Matches four slash-separated numbers, so group 1 to 4 picks min, avg, max or mdev.
            // The text "min/avg/max/mdev" itself never matches because it holds letters.
            Pattern formatPattern = Pattern.compile("([0-9\\.]+)\\/([0-9\\.]+)\\/([0-9\\.]+)\\/([0-9\\.]+)");

            while ((line = stdInput.readLine()) != null) {
                if (line.contains("min/avg/max/mdev")) {

                    Matcher matcher = formatPattern.matcher(line);

                    while (matcher.find()) {
                        // For "rtt min/avg/max/mdev = 10.1/23.7/40.2/5.3 ms" with group 2,
                        // resultStr is "23.7" and the cast below returns 23. A group outside 1 to
                        // 4 throws, which the outer catch turns into -1.
                        String resultStr = matcher.group(group);

                        SdkLogger.logMessage("PING RESULT STR -> " + line + " | GroupID: " + group);

                        result = Float.valueOf(resultStr);

                        // The cast drops the fraction rather than rounding it, so 23.9 also gives
                        // 23.
                        return (int) result;
                    }
                }
            }

            stdInput.close();
        } catch (Exception e) {
            SdkLogger.logThrowable(e);
        }

        // Reached when no summary line appeared, for instance when no reply came before the output
        // ended, or after any exception, including a number that Float.valueOf cannot parse.
        return -1;
    }

    /**
     * Ping any host
     *
     * @param hostname name or ip
     * @param count    number of packets to send
     * @param timeout  timeout in seconds
     * @param interval interval between packets in seconds
     * @return average time for response or -1 on error
     */
    public static int pingDefaultGroup(String hostname, int count, int timeout, double interval) {
        return Pinger.ping(hostname, count, timeout, interval, 2); //2 - average time
    }
}
