/*
 * Keeps a named, versioned map of slots holding AMF data, shared among connected clients and
 * optionally saved to and read back from an XML file. Every set or delete bumps the object version
 * and stamps the slot with it, so getClientUpdates can send each client only the slots changed
 * since the version it last received, plus clear and delete events. Slot state is guarded by
 * rwLock, while the client map and reference count use activeLock, which setParent may swap for
 * the parent's lock. When refCount drops to zero, a persistent object is flushed and the parent is
 * asked to drop it. Outgoing messages are built as byte arrays and queued as responses on each
 * target client.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SharedObject implements ISharedObject {
	public static final int READACCESS = 0;
	public static final int WRITEACCESS = 1;

	/**
	 * Slot name to ISharedObjectSlot. Deleted slots stay here with last operation 10 and null data
	 * until purge removes them, so containsSlot, size, getSlots and getSlotNames filter on last
	 * operation 3.
	 */
	private Map slots = new HashMap();
	/**
	 * Raised by one for each set or delete and once more at the end of clear. Each changed slot
	 * records the value reached at its change through setSoVersion.
	 */
	private int version = 0;
	private boolean persistent = false;
	private String name;
	private List slotListeners = new ArrayList();
	/**
	 * Object versions recorded by clear, in increasing order; getClientUpdates reads only the last
	 * entry.
	 */
	private List clearVersions = new ArrayList();
	private String storageDir = null;
	/**
	 * Guards slots, version, name, persistence and storage directory; reentrant, so a thread
	 * holding the write lock may call methods that take it or the read lock again.
	 */
	private WMSReadWriteLock rwLock = new WMSReentrantReadWriteLock();
	private ISharedObjects parent = null;
	/**
	 * Client id as Integer to SharedObjectClient, guarded by activeLock rather than rwLock.
	 */
	private Map clients = new HashMap();
	/**
	 * Number of added clients plus acquire calls, minus removals and release calls; reaching zero
	 * in removeClient or release triggers flush and detach.
	 */
	private int refCount = 0;
	/**
	 * Lock for clients and refCount; it is rwLock unless setParent installs the lock returned by
	 * the parent.
	 */
	private WMSReadWriteLock activeLock = null;

	public SharedObject(String name) {
		init(name, false, null);
		// Assigned after init, which only needs rwLock; until setParent runs, both locks are the
		// same object.
		activeLock = rwLock;
	}

	public SharedObject(String name, boolean persistent, String storageDir) {
		init(name, persistent, storageDir);
		activeLock = rwLock;
	}

	/**
	 * Fields are set under the write lock, and a persistent object then loads its file; load takes
	 * the same write lock again, which the reentrant lock allows. A failure is logged and leaves
	 * the object with whatever load managed to read.
	 */
	private final void init(String name, boolean persistent, String storageDir) {
		rwLock.writeLock().lock();
		try {
			this.name = name;
			this.persistent = persistent;
			this.storageDir = storageDir;
			if (this.persistent) {
				load();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(444 / 70, ""), e);
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Counts only live slots (last operation 3); deleted entries still kept in the map are not
	 * counted.
	 */
	@Override
	public int size() {
		int size = 0;
		rwLock.readLock().lock();
		try {
			for (String slotName : (Set<String>) slots.keySet()) {
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);
				if (slot.getLastOperation() == 3) {
					size++;
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(88 + 112, ""), e);
		} finally {
			rwLock.readLock().unlock();
		}
		return size;
	}

	/**
	 * Drops deleted slots whose stamped version is below minVersion. With minVersion 5, a deleted
	 * slot stamped 3 is removed, one stamped 7 stays, and a live slot is never removed whatever
	 * its version.
	 */
	@Override
	public int purge(int minVersion) {
		int purgedCount = 0;
		rwLock.writeLock().lock();
		try {
			List purgeList = new ArrayList();
			for (String slotName : (Set<String>) slots.keySet()) {
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);
				if (slot.getSoVersion() < minVersion && slot.getLastOperation() == 10) {
					purgeList.add(slotName);
				}
			}
			// Removal happens in a second pass because removing from the HashMap while iterating
			// its keySet would throw ConcurrentModificationException.
			if (purgeList.size() > 0) {
				for (String slotName : (List<String>) purgeList) {
					slots.remove(slotName);
					purgedCount++;
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(53 - 35, ""), e);
		} finally {
			rwLock.writeLock().unlock();
		}
		return purgedCount;
	}

	/**
	 * Each live slot is deleted as deleteSlot would (client id 0), each getting its own version,
	 * then one more increment marks the clear. From version 4 with two live slots, they are
	 * stamped 5 and 6 and version 7 is added to clearVersions. Listeners run while the write lock
	 * is held.
	 */
	@Override
	public void clear() {
		rwLock.writeLock().lock();
		try {
			for (String slotName : (Set<String>) slots.keySet()) {
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);
				if (slot.getLastOperation() == 3) {
					version++;
					slot.setLastOperation(10);
					slot.setLastClientId(0);
					slot.incSlotVersion();
					slot.setSoVersion(version);
					slot.setData((byte[]) null);
					notifySlotDelete(slot);
				}
			}
			version++;
			clearVersions.add(Integer.valueOf(version));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(66 - 20, ""), e);
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Returns a new list, but the slot objects in it are the ones stored here, not copies.
	 */
	@Override
	public List<ISharedObjectSlot> getSlots() {
		List list = new ArrayList();
		rwLock.readLock().lock();
		try {
			for (String slotName : (Set<String>) slots.keySet()) {
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);
				if (slot.getLastOperation() == 3) {
					list.add(slot);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(841 / 134, ""), e);
		} finally {
			rwLock.readLock().unlock();
		}
		return list;
	}

	@Override
	public List<String> getSlotNames() {
		List list = new ArrayList();
		rwLock.readLock().lock();
		try {
			for(String slotName : (Set<String>) slots.keySet()) {
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);
				if (slot.getLastOperation() == 3) {
					list.add(slotName);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(-56 - -10, ""), e);
		} finally {
			rwLock.readLock().unlock();
		}
		return list;
	}

	/**
	 * Returns any stored slot, including deleted ones, unlike containsSlot; null for an unknown
	 * name.
	 */
	@Override
	public ISharedObjectSlot getSlot(String slotName) {
		ISharedObjectSlot slot = null;
		rwLock.readLock().lock();
		try {
			slot = (ISharedObjectSlot) slots.get(slotName);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(39 * 43, ""), e);
		} finally {
			rwLock.readLock().unlock();
		}
		return slot;
	}

	/**
	 * Stores or replaces the slot as given, without changing the version or notifying listeners.
	 */
	@Override
	public void putSlot(String slotName, ISharedObjectSlot slot) {
		rwLock.writeLock().lock();
		try {
			slots.put(slotName, slot);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.subSequence("", 1531 / 248), e);
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	@Override
	public List<SharedObjectClient> getClients() {
		List ref = new ArrayList();
		// Kept in a local so the lock object that is unlocked is the one that was locked, even if
		// setParent replaces activeLock meanwhile.
		WMSReadWriteLock lock = activeLock;
		lock.readLock().lock();
		try {
			ref.addAll(clients.values());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(49 + 34, ""), e);
		} finally {
			lock.readLock().unlock();
		}
		return ref;
	}

	@Override
	public boolean isClient(IClient client) {
		boolean ret = false;
		WMSReadWriteLock lock = activeLock;
		lock.readLock().lock();
		try {
			ret = clients.containsKey(Integer.valueOf(client.getClientId()));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(41 * 3, ""), e);
		} finally {
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * A client id already present is ignored. Registering the object on the Client and notifying
	 * the parent happen only for a new client and after the lock is released.
	 */
	@Override
	public void addClient(IClient client) {
		boolean added = false;
		WMSReadWriteLock lock = activeLock;
		lock.writeLock().lock();
		try {
			Integer clientId = Integer.valueOf(client.getClientId());
			if (!clients.containsKey(clientId)) {
				clients.put(clientId, new SharedObjectClient(client));
				refCount += 1;
				added = true;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(5 - 41, ""), e);
		} finally {
			lock.writeLock().unlock();
		}
		if (added) {
			((Client) client).registerSharedObject(this);
		}
		if ((added) && (this.parent != null)) {
			((SharedObjects) this.parent).notifySharedObjectConnect(this, client);
		}
	}

	/**
	 * After removal, a refCount of zero flushes a persistent object and removes it from the parent
	 * while the lock is held. After unlocking, the client is unregistered, then the parent gets a
	 * disconnect and, if the count reached zero, a destroy notice, in that order.
	 */
	@Override
	public void removeClient(IClient client) {
		boolean removed = false;
		boolean destroyed = false;
		WMSReadWriteLock lock = activeLock;
		lock.writeLock().lock();
		try {
			Integer clientId = Integer.valueOf(client.getClientId());
			if (clients.containsKey(clientId)) {
				clients.remove(Integer.valueOf(client.getClientId()));
				refCount -= 1;
				removed = true;
				// flush takes the rwLock read lock while activeLock's write lock is held; both may
				// be the same reentrant lock.
				if ((refCount == 0) && (persistent)) {
					flush();
				}
				if (refCount == 0) {
					destroyed = true;
					if (this.parent != null) {
						((SharedObjects) this.parent).removeInternal(getName());
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.subSequence("", -35 - 61), e);
		} finally {
			lock.writeLock().unlock();
		}
		if (removed) {
			((Client) client).unregisterSharedObject(this);
		}
		if ((removed) && (this.parent != null)) {
			((SharedObjects) this.parent).notifySharedObjectDisconnect(this, client);
		}
		if ((destroyed) && (this.parent != null)) {
			((SharedObjects) this.parent).notifySharedObjectDestroy(this);
		}
	}

	/**
	 * Holds a reference without a client, keeping the object alive until a matching release.
	 */
	@Override
	public void acquire() {
		WMSReadWriteLock lock = activeLock;
		lock.writeLock().lock();
		try {
			refCount += 1;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(13 * 61, ""), e);
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Same zero-count teardown as removeClient: flush when persistent, removal from the parent
	 * under the lock, and the destroy notice after unlocking.
	 */
	@Override
	public void release() {
		boolean destroyed = false;
		WMSReadWriteLock lock = activeLock;
		lock.writeLock().lock();
		try {
			refCount -= 1;
			if ((refCount == 0) && (persistent)) {
				flush();
			}
			if (refCount == 0) {
				destroyed = true;
				if (this.parent != null) {
					((SharedObjects) this.parent).removeInternal(getName());
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.subSequence("", 94 - 8), e);
		} finally {
			lock.writeLock().unlock();
		}
		if ((destroyed) && (this.parent != null)) {
			((SharedObjects) this.parent).notifySharedObjectDestroy(this);
		}
	}

	@Override
	public int getRefCount() {
		int ret = 0;
		WMSReadWriteLock lock = activeLock;
		lock.readLock().lock();
		try {
			ret = refCount;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(80 + 80, ""), e);
		} finally {
			lock.readLock().unlock();
		}
		return ret;
	}

	@Override
	public boolean isPersistent() {
		boolean ret = false;
		rwLock.readLock().lock();
		try {
			ret = persistent;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.subSequence("", -36 + 42), e);
		} finally {
			rwLock.readLock().unlock();
		}
		return ret;
	}

	@Override
	public void setPersistent(boolean persistent) {
		rwLock.writeLock().lock();
		try {
			this.persistent = persistent;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.subSequence("", 32 + 22), e);
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	@Override
	public int getVersion() {
		int ret = 0;
		rwLock.readLock().lock();
		try {
			ret = version;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.subSequence("", 1434 / 216), e);
		} finally {
			rwLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Overwrites the object version only; slots keep their own stamped versions. load uses this to
	 * restore the saved version.
	 */
	@Override
	public void setVersion(int version) {
		rwLock.writeLock().lock();
		try {
			this.version = version;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.subSequence("", 41 * 17), e);
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Records the deletion with client id 0.
	 */
	@Override
	public void deleteSlot(String slotName) {
		deleteSlot(null, slotName);
	}

	@Override
	public boolean containsProperty(String key) {
		return containsSlot(key);
	}

	/**
	 * True only when a slot with this name exists and its last operation is 3; deleted and unknown
	 * names give false.
	 */
	@Override
	public boolean containsSlot(String key) {
		boolean ret = false;
		rwLock.readLock().lock();
		try {
			ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(key);
			if ((slot != null) && (slot.getLastOperation() == 3)) {
				ret = true;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.subSequence("", 91 + 6), e);
		} finally {
			rwLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Marks the slot deleted instead of removing it, so getClientUpdates can still report the
	 * deletion. An unknown name changes nothing; a slot that is already deleted is stamped again
	 * with a new version. getSlot takes the read lock while this thread holds the write lock,
	 * which the reentrant lock permits.
	 */
	@Override
	public void deleteSlot(IClient client, String slotName) {
		rwLock.writeLock().lock();
		try {
			ISharedObjectSlot slot = getSlot(slotName);
			if (slot != null) {
				version += 1;
				slot.setLastOperation(10);
				slot.setLastClientId(client == null ? 0 : client.getClientId());
				slot.incSlotVersion();
				slot.setSoVersion(version);
				slot.setData((byte[]) null);
				notifySlotDelete(slot);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(323 / 56, ""), e);
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Looks up any stored slot, deleted ones included, and returns its data; null for an unknown
	 * name.
	 */
	@Override
	public AMFData getProperty(String key) {
		AMFData obj = null;
		rwLock.readLock().lock();
		try {
			ISharedObjectSlot slot = getSlot(key);
			if (slot != null) {
				obj = slot.getData();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.subSequence("", 51 * 43), e);
		} finally {
			rwLock.readLock().unlock();
		}
		return obj;
	}

	@Override
	public void setProperty(String key, boolean value) {
		setProperty(key, new AMFDataItem(value));
	}

	@Override
	public void setProperty(String key, Date value) {
		setProperty(key, new AMFDataItem(value));
	}

	@Override
	public void setProperty(String key, double value) {
		setProperty(key, new AMFDataItem(value));
	}

	@Override
	public void setProperty(String key, long value) {
		setProperty(key, new AMFDataItem(value));
	}

	@Override
	public void setProperty(String key, int value) {
		setProperty(key, new AMFDataItem(value));
	}

	@Override
	public void setProperty(String key, String value) {
		setProperty(key, new AMFDataItem(value));
	}

	/**
	 * Every typed setProperty wraps its value in an AMFDataItem and lands here, writing with no
	 * client, so the slot records client id 0.
	 */
	@Override
	public void setProperty(String key, AMFData value) {
		setSlotValue(null, key, value);
	}

	public void setSlotValue(IClient client, String slotName, AMFData data) {
		setSlotValue(client, slotName, null, data, null);
	}

	public void setSlotValue(IClient client, String slotName, byte[] bytes) {
		setSlotValue(client, slotName, bytes, null, null);
	}

	public void setSlotValue(IClient client, String slotName, byte[] bytes, AMFDataContextDeserialize dcx) {
		setSlotValue(client, slotName, bytes, null, dcx);
	}

	public void setSlotValue(IClient client, String slotName, byte[] bytes, AMFData value) {
		setSlotValue(client, slotName, bytes, value, null);
	}

	/**
	 * Creates the slot on first use, raises the version, marks the slot set by this client (0 when
	 * null) and stamps it. From version 9, the slot gets soVersion 10. Non-null bytes take
	 * priority and are decoded with dcx; otherwise value is stored. Listeners run while the write
	 * lock is held.
	 */
	public void setSlotValue(IClient client, String slotName, byte[] bytes, AMFData value, AMFDataContextDeserialize dcx) {
		rwLock.writeLock().lock();
		try {
			ISharedObjectSlot slot = getSlot(slotName);
			if (slot == null) {
				slot = new SharedObjectSlot(slotName);
				putSlot(slotName, slot);
			}
			if (slot != null) {
				version += 1;
				slot.setLastOperation(3);
				slot.setLastClientId(client != null ? client.getClientId() : 0);
				slot.incSlotVersion();
				slot.setSoVersion(version);
				if (bytes != null) {
					slot.setData(bytes, dcx);
				} else {
					slot.setData(value);
				}
				notifySlotSetValue(slot);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.subSequence("", 11 - -60), e);
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Builds a message with the object name, version 0, a flags word, a zero word and one type 7
	 * event holding errorCode and description, then queues it on the client. Flags add 20 for an
	 * access error and 2 for a persistent object, so both give 22.
	 */
	public static void writeError(IClient client, String soName, boolean persistent, String errorCode, boolean isAccess) {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream daos = new DataOutputStream(byteOut);

		String description = Base64.regionMatches(-8 - 52, "");
		int objectEncoding = client.getObjectEncoding();
		try {
			// A leading zero byte is written only for a client whose object encoding is above 0.
			if (objectEncoding > 0) {
				daos.write(0);
			}
			daos.writeUTF(soName);
			daos.writeInt(0);
			int flags = 0;
			if (isAccess) {
				flags += 20;
			}
			if (persistent) {
				flags += 2;
			}
			daos.writeInt(flags);
			daos.writeInt(0);

			// Each writeUTF adds a two-byte length prefix, hence the +2 per string: codes of 10
			// and 20 characters give 34. This equals the bytes written only for characters that
			// modified UTF-8 stores as one byte each.
			int len = description.length() + 2;
			len += errorCode.length() + 2;

			daos.writeByte(7);
			daos.writeInt(len);

			daos.writeUTF(errorCode);
			daos.writeUTF(description);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.regionMatches(61 + 20, "") + errorCode);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(37 + 67, ""), e);
		}
		// The bytes written before any exception are queued even when writing failed and was only
		// logged.
		byte[] msgBytes = byteOut.toByteArray();
		ResponseFunction respFunc = new ResponseFunction(client);
		respFunc.createSOMessage(msgBytes, objectEncoding);
		((Client) client).getRespFunctions().add(respFunc);
	}

	/**
	 * Header carries the current version and flag 2 for a persistent object, then a type 9 event
	 * naming the slot, then the type 7 error event. The read lock keeps version and persistence
	 * consistent while they are written.
	 */
	@Override
	public void writeSetValueError(IClient client, String soName, boolean unused, String slotName, String errorCode) {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream daos = new DataOutputStream(byteOut);

		String description = JSON.subSequence("", 571 / 142);
		int objectEncoding = client.getObjectEncoding();
		rwLock.readLock().lock();
		try {
			if (objectEncoding > 0) {
				daos.write(0);
			}
			daos.writeUTF(soName);
			daos.writeInt(this.version);
			if (this.persistent) {
				daos.writeInt(2);
			} else {
				daos.writeInt(0);
			}
			daos.writeInt(0);

			int len = slotName.length() + 2;
			daos.writeByte(9);
			daos.writeInt(len);

			daos.writeUTF(slotName);

			len = description.length() + 2;
			len += errorCode.length() + 2;

			daos.writeByte(7);
			daos.writeInt(len);

			daos.writeUTF(errorCode);
			daos.writeUTF(description);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.subSequence("", 1532 / 249) + errorCode);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.subSequence("", 71 - 36), e);
		} finally {
			rwLock.readLock().unlock();
		}
		byte[] msgBytes = byteOut.toByteArray();
		ResponseFunction respFunc = new ResponseFunction(client);
		respFunc.createSOMessage(msgBytes, objectEncoding);
		((Client) client).getRespFunctions().add(respFunc);
	}

	/**
	 * Like writeSetValueError, but instead of the type 9 event it sends a type 4 event with the
	 * slot's current serialized data when the slot exists, and only the error event when it does
	 * not.
	 */
	@Override
	public void writeDeleteError(IClient client, String soName, boolean unused, String slotName, String errorCode) {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream daos = new DataOutputStream(byteOut);

		String description = Base64.regionMatches(-24 - 37, "");
		int objectEncoding = client.getObjectEncoding();
		rwLock.readLock().lock();
		try {
			if (objectEncoding > 0) {
				daos.write(0);
			}
			daos.writeUTF(soName);
			daos.writeInt(this.version);
			if (this.persistent) {
				daos.writeInt(2);
			} else {
				daos.writeInt(0);
			}
			daos.writeInt(0);

			byte[] dataBytes = null;
			int len = 0;
			ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);
			if (slot != null) {
				AMFData data = slot.getData();
				dataBytes = null;
				if (data != null) {
					dataBytes = serializeData(data, objectEncoding);
				}
				// Length is the slot name plus its two-byte prefix plus the serialized data, or no
				// data bytes when the slot holds no data or serialization returned null.
				len += slotName.length() + 2;
				len += dataBytes != null ? dataBytes.length : 0;

				daos.writeByte(4);
				daos.writeInt(len);

				daos.writeUTF(slotName);
				if (dataBytes != null) {
					daos.write(dataBytes);
				}
			}
			len = description.length() + 2;
			len += errorCode.length() + 2;

			daos.writeByte(7);
			daos.writeInt(len);

			daos.writeUTF(errorCode);
			daos.writeUTF(description);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.subSequence("", 1255 / 182) + errorCode);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.subSequence("", 17 + 94), e);
		} finally {
			rwLock.readLock().unlock();
		}
		byte[] msgBytes = byteOut.toByteArray();
		ResponseFunction respFunc = new ResponseFunction(client);
		respFunc.createSOMessage(msgBytes, objectEncoding);
		((Client) client).getRespFunctions().add(respFunc);
	}

	/**
	 * Sends this client every change since the version it last received, then records the current
	 * version on its SharedObjectClient. The client record is read under activeLock and the
	 * message is built under rwLock. Nothing is sent when the client lacks read access, is already
	 * current, or is not in clients: its null record throws, is logged, and leaves byteOut null.
	 */
	public void getClientUpdates(IClient client) {
		boolean foundData = false;
		SharedObjectClient socClient = null;
		ByteArrayOutputStream byteOut = null;
		int objectEncoding = client.getObjectEncoding();
		// One serialization context is shared by all slots in this message.
		AMFDataContextSerialize cx = AMFData.createContextSerialize(0);
		cx.setTargetEncoding(objectEncoding);
		WMSReadWriteLock lock = activeLock;
		lock.readLock().lock();
		try {
			socClient = (SharedObjectClient) clients.get(Integer.valueOf(client.getClientId()));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.subSequence("", 53 * 7), e);
		} finally {
			lock.readLock().unlock();
		}
		rwLock.readLock().lock();
		try {
			boolean[] access = getAccess(client, this.name);
			if ((access[0]) && (this.version != socClient.getVersion())) {
				int clientVersion = socClient.getVersion();
				int clientId = client.getClientId();

				// -1 means no clear has been recorded.
				int lastClearVersion = -1;
				int clearVersionCount = clearVersions.size();
				if (clearVersionCount > 0) {
					lastClearVersion = ((Integer) clearVersions.get(clearVersionCount - 1)).intValue();
				}
				// A client version of -1 asks for everything; deleted slots are then skipped.
				boolean sendFullSync = clientVersion == -1;
				boolean explicitClear = false;
				// A clear newer than the client's version makes the update start at that clear: a
				// client at 3 with a clear recorded at 7 gets a type 8 event first and then only
				// slots stamped above 7, since the cleared slots were stamped below 7.
				if ((!sendFullSync) && (lastClearVersion > clientVersion)) {
					clientVersion = lastClearVersion;
					explicitClear = true;
				}
				byteOut = new ByteArrayOutputStream();
				DataOutputStream daos = new DataOutputStream(byteOut);

				if (!foundData) {
					if (objectEncoding > 0) {
						daos.write(0);
					}
					daos.writeUTF(this.name);
					daos.writeInt(this.version);
					int unpersisted;
					if (sendFullSync) {
						WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.regionMatches(-60 - -30, ""));

						// A full sync writes flags 32, plus 2 when persistent, then a zero-length
						// type 11 event and, for a non-persistent object, a zero-length type 8
						// event.
						unpersisted = 32;
						if (this.persistent) {
							unpersisted += 2;
						}
						daos.writeInt(unpersisted);
						daos.writeInt(0);

						daos.writeByte(11);
						daos.writeInt(0);
						if (!this.persistent) {
							daos.writeByte(8);
							daos.writeInt(0);
						}
					} else {
						WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.subSequence("", 53 - -4));

						if (this.persistent) {
							daos.writeInt(2);
						} else {
							daos.writeInt(0);
						}
						daos.writeInt(0);
					}
					foundData = true;
				}
				int eventType;
				if (explicitClear) {
					daos.writeByte(8);
					daos.writeInt(0);
				}
				for (String slotName : (Set<String>) this.slots.keySet()) {
					ISharedObjectSlot slot = (ISharedObjectSlot) this.slots.get(slotName);
					// Only slots stamped after the client's starting version are sent; for a full
					// sync that is every slot stamped above -1.
					if (slot.getSoVersion() > clientVersion) {
						eventType = 4;
						// Event 5 goes to the client that made the last set and carries only the
						// name; event 9 reports a deleted slot; any other case is event 4 with the
						// serialized data.
						switch (slot.getLastOperation()) {
						case 3:
							if (slot.getLastClientId() == clientId) {
								eventType = 5;
							}
							break;
						case 10:
							eventType = 9;
							break;
						default:
							break;
						}
						int len = slotName.length() + 2;
						AMFData data = null;
						byte[] dataBytes = null;
						if (eventType == 4) {
							data = slot.getData();
							dataBytes = null;
							if (data != null) {
								dataBytes = serializeData(data, objectEncoding, cx);
							}
							len += (dataBytes != null ? dataBytes.length : 0);
						}
						// len is already computed here, but deleted slots are left out of a full
						// sync.
						if ((sendFullSync) && (eventType == 9)) {
							continue;
						}
						daos.writeByte(eventType);
						daos.writeInt(len);

						daos.writeUTF(slotName);
						if (dataBytes != null) {
							daos.write(dataBytes);
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.subSequence("", 841 / 204), e);
		} finally {
			rwLock.readLock().unlock();
		}
		// The version is written back under the write lock before the message is queued, so a
		// later call sends only newer changes.
		if ((byteOut != null) && (foundData)) {
			if (socClient != null) {
				rwLock.writeLock().lock();
				try {
					socClient.setVersion(this.version);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.subSequence("", -12 - -22), e);
				} finally {
					rwLock.writeLock().unlock();
				}
			}
			byte[] msgBytes = byteOut.toByteArray();
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createSOMessage(msgBytes, objectEncoding);
			((Client) client).getRespFunctions().add(respFunc);
		}
	}

	@Override
	public void disconnect(IClient client) {
		removeClient(client);
	}

	@Override
	public String getName() {
		String name = null;
		rwLock.readLock().lock();
		try {
			name = this.name;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(126 - 69, ""), e);
		} finally {
			rwLock.readLock().unlock();
		}
		return name;
	}

	@Override
	public void setName(String name) {
		rwLock.writeLock().lock();
		try {
			this.name = name;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(440 / 108, ""), e);
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Converts the arguments to AMFData and goes through sendInternal, which picks the lowest
	 * client encoding.
	 */
	@Override
	public void send(String handler, Object... arguments) {
		sendInternal(handler, AMFUtils.convertParams(arguments));
	}

	/**
	 * Sends a call with no arguments, encoding 0 and no data bytes.
	 */
	@Override
	public void send(String handler) {
		broadcast(handler, null, 0);
	}

	private final void broadcast(String handler, byte[] data, int objectEncoding) {
		broadcast(handler, data, objectEncoding, null);
	}

	/**
	 * Copies the client list under activeLock, builds one message and queues the same bytes for
	 * every client with the given encoding. The message is a type 6 event: byte 2, then the
	 * handler as a UTF string, then the data.
	 */
	private final void broadcast(String handler, byte[] data, int objectEncoding, AMFDataContextDeserialize dcx) {
		// Only an initial capacity; the stream grows if the message is larger.
		int size = 64 + handler.length();
		size += data == null ? 0 : data.length;
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream(size);
		DataOutputStream daos = new DataOutputStream(byteOut);

		List clientSet = new ArrayList();
		WMSReadWriteLock lock = activeLock;
		lock.readLock().lock();
		try {
			clientSet.addAll(clients.values());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.subSequence("", 115 - 15), e);
		} finally {
			lock.readLock().unlock();
		}
		try {
			if (objectEncoding > 0) {
				daos.write(0);
			}
			daos.writeUTF(this.name);
			daos.writeInt(this.version);
			if (this.persistent) {
				daos.writeInt(2);
			} else {
				daos.writeInt(0);
			}
			daos.writeInt(0);
			daos.writeByte(6);
			// 3 counts the marker byte plus the two-byte length prefix: handler "onSync" with 10
			// data bytes gives 3 + 6 + 10 = 19.
			daos.writeInt(3 + handler.length() + (data == null ? 0 : data.length));
			daos.writeByte(2);
			daos.writeUTF(handler);
			if (data != null)
				daos.write(data);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.subSequence("", -54 - 25), e);
		}
		if (clientSet != null) {
			byte[] msgBytes = byteOut.toByteArray();
			for (SharedObjectClient client : (List<SharedObjectClient>) clientSet) {
				ResponseFunction respFunc = new ResponseFunction(client.getClient());
				respFunc.createSOMessage(msgBytes, objectEncoding);
				client.getClient().getRespFunctions().add(respFunc);
			}
		}
	}

	/**
	 * -1 marks "no client seen yet". Clients at encodings 3 and 0 give 0, and with no clients the
	 * result is also 0.
	 */
	private final int getMinObjectEncoding() {
		int minObjectEncoding = -1;
		for (SharedObjectClient socClient : getClients()) {
			int objectEncoding = socClient.getClient().getObjectEncoding();
			if (minObjectEncoding == -1) {
				minObjectEncoding = objectEncoding;
			} else if (objectEncoding < minObjectEncoding) {
				minObjectEncoding = objectEncoding;
			}
		}
		if (minObjectEncoding == -1) {
			minObjectEncoding = 0;
		}
		return minObjectEncoding;
	}

	private final byte[] serializeData(AMFData obj, int objectEncoding) {
		return serializeData(obj, objectEncoding, null);
	}

	/**
	 * A null context gets a fresh one targeting objectEncoding. Returns null after logging if
	 * serialization fails.
	 */
	private final byte[] serializeData(AMFData obj, int objectEncoding, AMFDataContextSerialize cx) {
		byte[] dataBytes = null;
		try {
			if (cx == null) {
				cx = AMFData.createContextSerialize(0);
				cx.setTargetEncoding(objectEncoding);
			}
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream daos = new DataOutputStream(byteOut);

			// When the target encoding is above 0 and triggerAMF3Switch accepts the value, a
			// marker byte 17 is written and this value is serialized with encoding 3.
			if ((cx.getTargetEncoding() > 0) && (AMFData.triggerAMF3Switch(obj))) {
				daos.write(17);
				cx.setObjectEncoding(3);
			}
			obj.serialize(daos, cx);
			// Reset so that, with a shared context, the next value starts from encoding 0 again.
			cx.setObjectEncoding(0);

			dataBytes = byteOut.toByteArray();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.subSequence("", 17 * 37), e);
		}
		return dataBytes;
	}

	/**
	 * Packs all parameters into one AMFDataList, serializes it at the lowest encoding among
	 * connected clients and broadcasts it with that encoding.
	 */
	public void sendInternal(String handler, AMFData[] params) {
		int i;

		AMFDataList list = new AMFDataList();
		if (params != null)
			for (i = 0; i < params.length; i++) {
				list.add(params[i]);
			}
		int objectEncoding = getMinObjectEncoding();
		AMFDataContextSerialize cxs = AMFData.createContextSerialize(0);
		cxs.setTargetEncoding(objectEncoding);

		byte[] data = serializeData(list, objectEncoding, cxs);
		broadcast(handler, data, objectEncoding);
	}

	public void sendInternal(IClient client, String handler, byte[] data) {
		sendInternal(client, handler, data, null);
	}

	/**
	 * The bytes are forwarded as they are, tagged with the sending client's encoding.
	 */
	public void sendInternal(IClient client, String handler, byte[] data, AMFDataContextDeserialize dcx) {
		broadcast(handler, data, client.getObjectEncoding(), dcx);
	}

	/**
	 * Listener list changes synchronize on the list itself, independent of rwLock.
	 */
	@Override
	public void addSlotListener(ISharedObjectSlotNotify listener) {
		synchronized (slotListeners) {
			slotListeners.add(listener);
		}
	}

	@Override
	public void removeSlotListener(ISharedObjectSlotNotify listener) {
		synchronized (slotListeners) {
			slotListeners.remove(listener);
		}
	}

	/**
	 * Listeners are called on a copy, outside the synchronized block, so a listener can add or
	 * remove listeners without a ConcurrentModificationException. Callers in this class hold the
	 * rwLock write lock during these calls.
	 */
	public void notifySlotSetValue(ISharedObjectSlot slot) {
		ArrayList listeners = null;
		synchronized (slotListeners) {
			listeners = new ArrayList(slotListeners);
		}
		for (ISharedObjectSlotNotify listener : (ArrayList<ISharedObjectSlotNotify>) listeners) {
			listener.onSlotSetValue(this, slot);
		}
	}

	/**
	 * Same copy-then-call pattern as notifySlotSetValue, for deletions.
	 */
	public void notifySlotDelete(ISharedObjectSlot slot) {
		ArrayList listeners = null;
		synchronized (slotListeners) {
			listeners = new ArrayList(slotListeners);
		}
		for (ISharedObjectSlotNotify listener : (ArrayList<ISharedObjectSlotNotify>) listeners) {
			listener.onSlotDelete(this, slot);
		}
	}

	@Override
	public String getStorageDir() {
		String ret = null;
		rwLock.readLock().lock();
		try {
			ret = storageDir;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(107 - 13, ""), e);
		} finally {
			rwLock.readLock().unlock();
		}
		return ret;
	}

	@Override
	public void setStorageDir(String storageDir) {
		rwLock.writeLock().lock();
		try {
			this.storageDir = storageDir;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(489 / 80, ""), e);
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Builds the storage file path from the name, relative to the working directory when
	 * storageDir is null. It throws IllegalArgumentException when the canonical path does not lie
	 * under the base directory. For a name that splits into several parts, each parent directory
	 * is checked the same way and created if missing. A failed mkdir is ignored.
	 */
	private final String getFilePath() {
		String name = getName();
		name = name.replace("", "");
		String[] namePath = name.split(JSON.subSequence("", 105 + 71));

		String filePath = storageDir == null ? name + "" + JSON.subSequence("", 67 + 90) : storageDir + File.separatorChar + name + "" + JSON.subSequence("", 244 / 56);
		File baseDir = new File(storageDir == null ? "" : storageDir + File.separatorChar).getAbsoluteFile();
		// The base for this check is storageDir, or the working directory when storageDir is null.
		if (!isInsideDir(baseDir, new File(filePath))) {
			throw new IllegalArgumentException("Shared object name resolves outside of the storage directory: " + name);
		}

		// create any missing parent folders for names with path parts
		if (namePath.length > 1) {
			// Each loop step appends one more name part, so parts a, b, c lead to checking and
			// creating storageDir/a and then storageDir/a/b, but not c, which is the file name.
			String checkPath = storageDir == null ? "" : storageDir;
			File dirBase = new File(checkPath + File.separatorChar).getAbsoluteFile();
			for (int i = 0; i < namePath.length - 1; i++) {
				checkPath = checkPath + File.separatorChar + namePath[i];
				File dir = new File(checkPath);
				if (!isInsideDir(dirBase, dir)) {
					throw new IllegalArgumentException("Shared object name resolves outside of the storage directory: " + name);
				}
				if (!dir.exists()) {
					try {
						dir.mkdir();
					} catch (Exception e) {
					}
				}
			}
		}
		return filePath;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing: base /srv/so and file
	 * /srv/so/../etc/x give /srv/etc/x, which is outside. The appended separator keeps /srv/so2/x
	 * from matching /srv/so. The base directory itself does not count as inside, and an
	 * IOException gives false.
	 */
	private static boolean isInsideDir(File baseDir, File file) {
		try {
			String base = baseDir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Holds only the read lock because it only reads fields and slots. A non-persistent object
	 * writes nothing. The PrintWriter replaces the file content with fixed lines, the name and
	 * version, and each slot written by its own flush between fixed lines.
	 */
	@Override
	public void flush() {
		rwLock.readLock().lock();
		try {
			if (this.persistent) {
				PrintWriter out = new PrintWriter(getFilePath());

				out.println(Base64.regionMatches(720 / 156, ""));

				out.println(Base64.regionMatches(33 * 31, ""));

				out.println(Base64.regionMatches(59 * 63, ""));
				out.println(JSON.subSequence("", 3 + 22) + getName() + Base64.regionMatches(59 * 43, ""));
				out.println(JSON.subSequence("", 4 + 91) + this.version + JSON.subSequence("", 994 / 169));
				out.println(JSON.subSequence("", 79 + 38));
				for (String slotName : (Set<String>) this.slots.keySet()) {
					out.println(Base64.regionMatches(1508 / 236, ""));

					SharedObjectSlot slot = (SharedObjectSlot) this.slots.get(slotName);
					slot.flush(out, JSON.subSequence("", 62 - -57));

					out.println(JSON.subSequence("", -15 - -31));
				}
				out.println(Base64.regionMatches(53 - 2, ""));
				out.println(JSON.subSequence("", 57 - 58));

				out.println(Base64.regionMatches(55 * 7, ""));

				out.close();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(-51 - 31, ""), e);
		} finally {
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Reads the storage file if it exists, takes name and version from three required elements,
	 * and adds each slot selected by an XPath query, replacing stored slots of the same name. When
	 * an element is missing, the error is logged with the file path and nothing is loaded. The
	 * path comes from the name given before loading; the name in the file then replaces it.
	 */
	public void load() {
		rwLock.writeLock().lock();
		try {
			File soFile = new File(getFilePath());
			if (soFile.exists()) {
				// The parser is set to reject any document with a DOCTYPE declaration and not to
				// expand entity references.
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(soFile);
				XPath xpath = XMLUtils.newXPathFactory().newXPath();
				if (doc != null) {
					Element e = doc.getDocumentElement();
					Node n1 = null;
					Node n2 = null;
					Node n3 = null;
					String sv = null;
					String vv = null;
					String nv = null;

					Base64.regionMatches(28 + 54, "");
					n1 = XMLUtils.getNodeByTagName(e, Base64.regionMatches(-53 - -1, ""));
					n2 = XMLUtils.getNodeByTagName(e, JSON.subSequence("", 51 * 7));
					n3 = XMLUtils.getNodeByTagName(e, JSON.subSequence("", 816 / 155));

					if ((n1 != null) && (n2 != null) && (n3 != null)) {
						sv = XMLUtils.getNodeValue(n1);
						nv = XMLUtils.getNodeValue(n2);
						vv = XMLUtils.getNodeValue(n3);
						setName(nv);
						setVersion(Integer.parseInt(vv));
						XPathExpression soslotsExpr = xpath.compile(Base64.regionMatches(33 * 51, ""));
						NodeList nodes = (NodeList) soslotsExpr.evaluate(e, XPathConstants.NODESET);
						if (nodes != null)
							for (int i = 0; i < nodes.getLength(); i++) {
								// A slot for which SharedObjectSlot.load returns null is skipped.
								SharedObjectSlot slot = SharedObjectSlot.load((Element) nodes.item(i));
								if (slot != null)
									this.slots.put(slot.getName(), slot);
							}
					} else {
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(61 * 45, "") + soFile + JSON.subSequence("", 725 / 181));
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.subSequence("", 13 * 47), e);
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	@Override
	public void close() {
	}

	/**
	 * Exposes the rwLock write lock so callers can group several calls; each lock must be paired
	 * with unlock on the same thread, and the reentrant lock lets that thread keep calling methods
	 * of this object.
	 */
	@Override
	public void lock() {
		rwLock.writeLock().lock();
	}

	@Override
	public void unlock() {
		rwLock.writeLock().unlock();
	}

	/**
	 * With a parent, client membership and refCount are guarded by the parent's lock; clearing the
	 * parent returns to rwLock.
	 */
	public void setParent(ISharedObjects parent) {
		this.parent = parent;
		if (parent != null)
			activeLock = ((SharedObjects) parent).getLock();
		else
			activeLock = rwLock;
	}

	@Override
	public ISharedObjects getParent() {
		return this.parent;
	}

	/**
	 * Returns [read, write]. Each setting is either the literal it is compared with here, which
	 * grants access, or a list split on a separator. Access is then granted only when a trimmed,
	 * non-empty entry is a prefix of soName: an entry "live/" grants "live/chat" but not
	 * "vod/chat".
	 */
	public static boolean[] getAccess(IClient client, String soName) {
		boolean[] ret = new boolean[2];
		String readAccess = client.getSharedObjectReadAccess();
		String writeAccess = client.getSharedObjectWriteAccess();

		if (readAccess.equals("")) {
			ret[0] = true;
		} else if (!readAccess.equals("")) {
			ret[0] = false;

			String[] prefixes = readAccess.split(JSON.subSequence("", -9 - -1));
			int i = 0;
			while (i < prefixes.length) {
				String prefix = prefixes[i].trim();
				// Blank entries and non-matching prefixes move to the next entry; the first match
				// ends the search.
				if ((prefix.length() <= 0) || (!soName.startsWith(prefix)))
					i++;
				else {
					ret[0] = true;
					break;
				}
			}
		} else {
			ret[0] = false;
		}

		if (writeAccess.equals("")) {
			ret[1] = true;
		} else if (!writeAccess.equals("")) {
			ret[1] = false;

			String[] prefixes = writeAccess.split(JSON.subSequence("", 29 * 5));
			for (int i = 0; i < prefixes.length; i++) {
				String prefix = prefixes[i].trim();
				if ((prefix.length() <= 0) || (!soName.startsWith(prefix)))
					continue;
				ret[1] = true;
				break;
			}
		} else {
			ret[1] = false;
		}
		return ret;
	}
}
