/*
 * Reports facts about the running machine and JVM: physical memory in gigabytes, how the program
 * was started, and a multi-line summary of processor, operating system, Java and directory
 * settings. logSystemInfo writes that summary to the log as a single record.
 */
package de.norraren.ikr.base.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SystemInfo
{

    private static final Logger LOG = Logger.getLogger(SystemInfo.class.getName());

    /**
     * Start modes told apart by getJavaStartMode.
     */
    public enum JavaStartMode
    {
        Webstart, Native, IDE;
    }

    /**
     * Divides total physical memory bytes by 10^9 with integer division, so 17179869184 bytes
     * reports 17; the cast needs the platform MXBean to implement the com.sun.management
     * interface.
     */
    public static long getPhysicalRamGb()
    {
        return ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
            .getTotalMemorySize() / 1000000000L;
    }

    public static JavaStartMode getJavaStartMode()
    {
        // Webstart is recognized by the JNLP ServiceManager class being loadable; otherwise the
        // de.norraren.ikr.base.javaStartMode system property equal to IDE selects IDE, and any
        // other value, including unset, selects Native.
        try
        {
            Class.forName("javax.jnlp.ServiceManager");
            return JavaStartMode.Webstart;
        }
        catch (ClassNotFoundException ex)
        {
            if (System.getProperty("de.norraren.ikr.base.javaStartMode", "").equals("IDE"))
            {
                return JavaStartMode.IDE;
            }
            else
            {
                return JavaStartMode.Native;
            }
        }
    }

    public static void logSystemInfo()
    {
        ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
        // The PrintStream is closed, which flushes it, before the buffer is turned into the log
        // text.
        try (PrintStream ps = new java.io.PrintStream(os))
        {
            printSystemInfo(ps);
        }
        LOG.log(Level.INFO, os.toString(StandardCharsets.UTF_8));
    }

    private static void printSystemInfo(PrintStream ps)
    {
        // Decimal units: bytes are divided by 10^6 for MB, and physical memory is then divided by
        // 1000 again for GB.
        int megabyte = 1000000;

        Runtime rt = Runtime.getRuntime();
        // totalMemory is the heap size the JVM currently holds, while maxMemory gives the upper
        // limit it may grow to.
        long initialHeapMemory = rt.totalMemory() / megabyte;
        long maximumHeapMemory = rt.maxMemory() / megabyte;
        int availableProcessors = ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
        long totalPhysicalMemorySize = ((com.sun.management.OperatingSystemMXBean) ManagementFactory
            .getOperatingSystemMXBean()).getTotalMemorySize() / megabyte / 1000l;

        ps.println("System Info:");
        ps.println("---");
        // Read from an environment variable; when it is unset the concatenation prints null.
        ps.println("Processor Architecture     = " + System.getenv("PROCESSOR_ARCHITECTURE"));
        ps.println("Available Cores            = " + availableProcessors);
        ps.println("Total Physical Memory Size = " + totalPhysicalMemorySize + " GB");
        ps.println("Operating System Name      = " + System.getProperty("os.name", "unknown"));
        ps.println("Operating System Version   = " + System.getProperty("os.version", "unknown"));
        ps.println("Operating System Arch      = " + System.getProperty("os.arch", "unknown"));
        ps.println("System Locale              = " + Locale.getDefault());
        ps.println("Java Version               = " + System.getProperty("java.version", "unknown"));
        ps.println("Java Vendor                = " + System.getProperty("java.vendor", "unknown"));
        ps.println("Java VM Name               = " + System.getProperty("java.vm.name", "unknown"));
        ps.println("Java VM Version            = " + System.getProperty("java.vm.version", "unknown"));
        ps.println("Java VM Bitness            = " + System.getProperty("sun.arch.data.model", "unknown"));
        ps.println("Java Runtime Name          = " + System.getProperty("java.runtime.name", "unknown"));
        ps.println("Java Runtime Version       = " + System.getProperty("java.runtime.version", ""));
        ps.println("Java Initial Heap Space    = " + initialHeapMemory + " MB");
        ps.println("Java Max Heap Space        = " + maximumHeapMemory + " MB");
        ps.println("Java Home                  = " + System.getProperty("java.home", "unknown"));
        ps.println("User Home Directory        = " + System.getProperty("user.home", "unknown"));
        ps.println("Current Directory          = " + System.getProperty("user.dir", "unknown"));
        // No trailing newline, so the log record ends right after the closing marker.
        ps.print("---");
    }
}
