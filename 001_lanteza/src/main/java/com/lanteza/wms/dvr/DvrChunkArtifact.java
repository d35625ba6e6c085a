package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

/**
 * The location and size of a stored chunk artifact
 */
public class DvrChunkArtifact
{
	/**
	 * The artifact container
	 */
	public String container;

	/**
	 * The artifact name
	 */
	public String artifact;

	/**
	 * The size of the artifact in bytes
	 */
	public int size;

	public DvrChunkArtifact(String container, String artifact, int size)
	{
		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}

	public String getPath()
	{
		return this.container + IDvrFileSystem.separator + this.artifact;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches(5 * 49, ""), this.container, this.artifact, this.size);
	}
}
