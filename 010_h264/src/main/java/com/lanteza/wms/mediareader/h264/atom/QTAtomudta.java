/*
 * Only setters are present, so values flow in; hinfData keeps its codes in the order they were
 * first added.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

// user data: name, payload type and string, hint info entries
public class QTAtomudta extends QTAtom
{
	String name = null;
	int paytType = 0;
	String paytStr = null;
	Map<String, byte[]> hinfData = new LinkedHashMap<String, byte[]>();

	public QTAtomudta(QTAtom atom)
	{
		super(atom);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	public void addHinfData(String code, byte[] data)
	{
		// A repeated code replaces the earlier bytes but keeps its first place in the order.
		hinfData.put(code, data);
	}
}
