/*
 * Runs one chunk through the whole storage round trip inside a temporary folder. The factory makes
 * the default file system, which is then created along with one container. The default writer
 * stores the bytes, and the default reader hands them back unchanged before the file is deleted.
 * The application instance and stream are passed as null throughout.
 */
package com.lanteza.wms.dvr.impl.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.io.DvrChunkReaderFactory;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrChunkWriterFactory;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrChunkWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

/**
 * A recorded chunk stored in a stream's DVR storage and read back for playback, through the file system,
 * chunk writer and chunk reader the factories make from the class names of a DVR store's settings.
 * The recording path can't get here on its own: the chunk's atoms are closed with hidden fourccs
 * (DvrChunkCreator.writeAtomUUIDDvrChunkHeader -> MP4FragmentWriter.stopAtom copies 4 bytes of ""), and the
 * store reads its file system, writer and reader class names under hidden property names
 * (DvrStreamManagerBase.initProperties, DvrChunkWriterUtils.writeChunk). So this starts just behind
 * those points with a chunk the test makes.
 */
public class DvrChunkStorageTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void chunkIsStoredAndReadBack() throws Exception
	{
		IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(null, DvrDefaultFileSystem.class.getName(), tmp.getRoot().getPath(), "live/_definst_/myStream.0");
		// A fresh temporary folder has no stream directory yet, so the file system must report
		// that it doesn't exist before it is created.
		assertFalse(fileSystem.doesFileSystemExist());
		assertTrue(fileSystem.createFileSystem());
		assertTrue(fileSystem.createContainer("0000000000"));

		// a box of 8 payload bytes, as a chunk starts
		byte[] bytes = {0, 0, 0, 16, 'm', 'o', 'o', 'f', 1, 2, 3, 4, 5, 6, 7, 8};
		// The chunk path is relative to the stream directory and lies inside the container just
		// created.
		String path = "0000000000" + IDvrFileSystem.separator + "9_0.chunk";
		IDvrChunkWriter writer = DvrChunkWriterFactory.createInstance(null, null, DvrDefaultChunkWriter.class.getName(), fileSystem, path);
		writer.open();
		writer.write(bytes, 0, bytes.length);
		writer.close();

		assertTrue(fileSystem.exists(path));
		// The size reported by the file system must equal the 16 bytes written. The file must sit
		// at root/live/_definst_/myStream.0/0000000000/9_0.chunk.
		assertEquals(bytes.length, fileSystem.getSize(path));
		assertTrue(new File(tmp.getRoot(), "live/_definst_/myStream.0/" + path).isFile());
		DvrChunk chunk = DvrChunkReaderUtils.retrieveChunk(DvrChunkReaderFactory.createInstance(null, null, DvrDefaultChunkReader.class.getName(), fileSystem, path));
		assertArrayEquals(bytes, chunk.getBytes());

		// Deleting returns true and leaves no file behind.
		assertTrue(fileSystem.delete(path));
		assertFalse(fileSystem.exists(path));
	}
}
