package mslinks;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.Instant;

/**
 * Stand-in for mslinks.ShellLink (com.github.vatbub:mslinks), used only under the Windows
 * stand-in (stubs/run-setup.sh puts it first on the classpath; the product keeps the real library).
 * The real library writes links only for Windows drive or UNC paths, and the stand-in's paths are
 * Linux paths. This one writes a Shell Link (.lnk) file after Microsoft's [MS-SHLLINK] format:
 * the ShellLinkHeader, a LinkInfo with VolumeIDAndLocalBasePath (a fixed drive, LocalBasePath =
 * the target path, in ANSI and in Unicode) and the WORKING_DIR string (the target's folder).
 * Only the member the setup calls.
 */
public class ShellLink {

	private static final int HAS_LINK_INFO = 0x2, HAS_WORKING_DIR = 0x10, IS_UNICODE = 0x80;
	private static final int DRIVE_FIXED = 3, SW_SHOWNORMAL = 1;
	/** LinkCLSID 00021401-0000-0000-C000-000000000046 as stored (GUID fields little-endian). */
	private static final byte[] LINK_CLSID = {0x01, 0x14, 0x02, 0, 0, 0, 0, 0, (byte) 0xC0, 0, 0, 0, 0, 0, 0, 0x46};
	/** LocalBasePath is in the system code page (ANSI); LocalBasePathUnicode holds it exactly. */
	private static final Charset ANSI = Charset.forName("windows-1252");

	private ShellLink() {
	}

	public static ShellLink createLink(String target, String linkpath) throws IOException {
		Path targetPath = Paths.get(target).toAbsolutePath();
		BasicFileAttributes attrs = Files.readAttributes(targetPath, BasicFileAttributes.class);
		byte[] basePath = targetPath.toString().getBytes(ANSI);
		byte[] basePathU = targetPath.toString().getBytes(StandardCharsets.UTF_16LE);
		Path parent = targetPath.getParent();
		String workingDir = parent == null ? "" : parent.toString();

		int volumeIdSize = 16 + 1; // four fields and an empty volume label
		int linkInfoHeaderSize = 0x24;
		int localBasePathOffset = linkInfoHeaderSize + volumeIdSize;
		int suffixOffset = localBasePathOffset + basePath.length + 1;
		int basePathUOffset = suffixOffset + 1;
		int suffixUOffset = basePathUOffset + basePathU.length + 2;
		int linkInfoSize = suffixUOffset + 2;
		ByteBuffer b = ByteBuffer.allocate(76 + linkInfoSize + 2 + 2 * workingDir.length() + 4)
				.order(ByteOrder.LITTLE_ENDIAN);

		// ShellLinkHeader
		int fileAttributes = (attrs.isDirectory() ? 0x10 : 0) | (Files.isWritable(targetPath) ? 0 : 0x1);
		b.putInt(0x4C).put(LINK_CLSID).putInt(HAS_LINK_INFO | HAS_WORKING_DIR | IS_UNICODE)
				.putInt(fileAttributes == 0 ? 0x80 : fileAttributes) // FILE_ATTRIBUTE_NORMAL only alone
				.putLong(fileTime(attrs.creationTime())).putLong(fileTime(attrs.lastAccessTime()))
				.putLong(fileTime(attrs.lastModifiedTime())).putInt((int) attrs.size())
				.putInt(0) // IconIndex
				.putInt(SW_SHOWNORMAL).putShort((short) 0) // HotKey
				.putShort((short) 0).putInt(0).putInt(0); // Reserved1-3

		// LinkInfo: header, VolumeID, LocalBasePath, CommonPathSuffix, then both in Unicode
		b.putInt(linkInfoSize).putInt(linkInfoHeaderSize).putInt(0x1) // VolumeIDAndLocalBasePath
				.putInt(linkInfoHeaderSize).putInt(localBasePathOffset)
				.putInt(0) // CommonNetworkRelativeLinkOffset
				.putInt(suffixOffset).putInt(basePathUOffset).putInt(suffixUOffset); // header size 0x24: Unicode offsets
		b.putInt(volumeIdSize).putInt(DRIVE_FIXED).putInt(0) // DriveSerialNumber
				.putInt(0x10).put((byte) 0); // VolumeLabelOffset, empty label
		b.put(basePath).put((byte) 0).put((byte) 0);
		b.put(basePathU).putShort((short) 0).putShort((short) 0);

		// StringData WORKING_DIR: count of characters, then UTF-16LE without terminator
		b.putShort((short) workingDir.length()).put(workingDir.getBytes(StandardCharsets.UTF_16LE));
		b.putInt(0); // ExtraData: TerminalBlock

		Files.write(Paths.get(linkpath), b.array());
		return new ShellLink();
	}

	/** FILETIME: 100-nanosecond intervals since 1601-01-01 UTC. */
	private static long fileTime(FileTime t) {
		Instant i = t.toInstant();
		return (i.getEpochSecond() + 11644473600L) * 10_000_000L + i.getNano() / 100;
	}
}
