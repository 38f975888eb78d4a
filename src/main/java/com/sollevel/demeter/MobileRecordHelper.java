/*
 * Builds one MobileRecord snapshot of the registered GSM, LTE, WCDMA and CDMA cells the phone
 * reports, for callers of getMobileRecord. getMobileRecord checks the TelephonyManager, SIM
 * operator and location permission, registers the shared CellListener, then picks the listener's
 * cached cell list or a direct getAllCellInfo query. collectRecords then sorts each registered
 * cell by technology, and per cell builds an identity record, a signal record and a timestamped
 * record through RecordBuilder. buildMobileRecord wraps the four lists with roaming, operator and
 * network class. Each record kind reuses one builder created in the constructor, so every call
 * shares those builder instances.
 */
package com.sollevel.demeter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import app.core.util.AndroidUtils;
import app.permission.PermissionChecker;
import app.util.Logger2;
import app.util.StringUtils;

import com.sollevel.demeter.records.CdmaIdentity;
import com.sollevel.demeter.records.CdmaRecord;
import com.sollevel.demeter.records.CdmaSignal;
import com.sollevel.demeter.records.GsmIdentity;
import com.sollevel.demeter.records.GsmRecord;
import com.sollevel.demeter.records.GsmSignal;
import com.sollevel.demeter.records.LteIdentity;
import com.sollevel.demeter.records.LteRecord;
import com.sollevel.demeter.records.LteSignal;
import com.sollevel.demeter.records.MobileRecord;
import com.sollevel.demeter.records.RecordFactory;
import com.sollevel.demeter.records.WcdmaIdentity;
import com.sollevel.demeter.records.WcdmaRecord;
import com.sollevel.demeter.records.WcdmaSignal;

import java.util.ArrayList;
import java.util.List;

class MobileRecordHelper {
	private static String TAG = "OM.MobileRecordHelper";
	private TelephonyManager telephonyManager = null;
	private Context context;
	private GsmIdentity.Builder gsmIdentityBuilder;
	private LteIdentity.Builder lteIdentityBuilder;
	private WcdmaIdentity.Builder wcdmaIdentityBuilder;
	private CdmaIdentity.Builder cdmaIdentityBuilder;

	private GsmSignal.Builder gsmSignalBuilder;
	private LteSignal.Builder lteSignalBuilder;
	private WcdmaSignal.Builder wcdmaSignalBuilder;
	private CdmaSignal.Builder cdmaSignalBuilder;

	private GsmRecord.Builder gsmRecordBuilder;
	private LteRecord.Builder lteRecordBuilder;
	private WcdmaRecord.Builder wcdmaRecordBuilder;
	private CdmaRecord.Builder cdmaRecordBuilder;

	private MobileRecord.Builder mobileRecordBuilder;

	/**
	 * Static, so one listener is shared by every instance in the process; it is registered with
	 * the first TelephonyManager that reaches getMobileRecord and never replaced.
	 */
	private static CellListener cellListener;
	
	MobileRecordHelper(Context context) {
		this.context = context;
		// Below JELLY_BEAN_MR2 the manager stays null, which makes getMobileRecord and
		// buildMobileRecord return null.
		if(AndroidUtils.getAndroidSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
		
		// Each builder comes from the factory by an integer key and is cast to its type, so a key
		// that yields a different builder type throws ClassCastException here, at construction.
		gsmIdentityBuilder = (GsmIdentity.Builder) RecordFactory
				.createBuilder(15);
		lteIdentityBuilder = (LteIdentity.Builder) RecordFactory
				.createBuilder(19);
		wcdmaIdentityBuilder = (WcdmaIdentity.Builder) RecordFactory
				.createBuilder(21);
		cdmaIdentityBuilder = (CdmaIdentity.Builder) RecordFactory
				.createBuilder(17);

		gsmSignalBuilder = (GsmSignal.Builder) RecordFactory
				.createBuilder(16);
		lteSignalBuilder = (LteSignal.Builder) RecordFactory
				.createBuilder(20);
		wcdmaSignalBuilder = (WcdmaSignal.Builder) RecordFactory
				.createBuilder(22);
		cdmaSignalBuilder = (CdmaSignal.Builder) RecordFactory
				.createBuilder(18);

		gsmRecordBuilder = (GsmRecord.Builder) RecordFactory
				.createBuilder(23);
		lteRecordBuilder = (LteRecord.Builder) RecordFactory
				.createBuilder(24);
		wcdmaRecordBuilder = (WcdmaRecord.Builder) RecordFactory
				.createBuilder(25);
		cdmaRecordBuilder = (CdmaRecord.Builder) RecordFactory
				.createBuilder(26);

		mobileRecordBuilder = (MobileRecord.Builder) RecordFactory
				.createBuilder(27);
	}

	/**
	 * Returns null if anything throws while reading cells or building; a null list still produces
	 * a MobileRecord with four empty lists.
	 */
	private MobileRecord collectRecords(List<CellInfo> celllist,
			SignalStrength ss) {
		MobileRecord mobileRecord = null;

		try {
			List<GsmRecord> gsmRecords = new ArrayList<GsmRecord>();
			List<LteRecord> lteRecords = new ArrayList<LteRecord>();
			List<WcdmaRecord> wcdmaRecords = new ArrayList<WcdmaRecord>();
			List<CdmaRecord> cdmaRecords = new ArrayList<CdmaRecord>();
			if (celllist == null) {
				Logger2.i(TAG, "no cell info");
			} else {
				for (CellInfo cellInfo : celllist) {
					boolean registered = cellInfo.isRegistered();
					long timestamp = cellInfo.getTimeStamp();
					// Unregistered (neighbouring) cells are dropped, and CellInfo subtypes other
					// than these four fall through every branch and are ignored.
					if (registered) {
						if (cellInfo instanceof CellInfoGsm) {
							CellInfoGsm gsm = (CellInfoGsm) cellInfo;
							CellIdentityGsm identity = gsm.getCellIdentity();
							CellSignalStrengthGsm signal = gsm
									.getCellSignalStrength();
							gsmRecords
									.add(gsmRecord(timestamp,
											createGSMIdentityRecord(identity),
											gsmSignal(signal)));
						} else if (cellInfo instanceof CellInfoLte) {
							CellInfoLte lte = (CellInfoLte) cellInfo;
							CellIdentityLte identity = lte.getCellIdentity();
							CellSignalStrengthLte signal = lte
									.getCellSignalStrength();
							// Only LTE also receives the SignalStrength, because lteSignal parses
							// extra values from it.
							lteRecords.add(lteRecord(timestamp,
									lteIdentity(identity), lteSignal(signal, ss)));
						} else if (cellInfo instanceof CellInfoWcdma) {
							CellInfoWcdma wcdma = (CellInfoWcdma) cellInfo;
							CellIdentityWcdma identity = wcdma
									.getCellIdentity();
							CellSignalStrengthWcdma signal = wcdma
									.getCellSignalStrength();
							wcdmaRecords.add(wcdmaRecord(timestamp,
									wcdmaIdentity(identity), wcdmaSignal(signal)));
						} else if (cellInfo instanceof CellInfoCdma) {
							CellInfoCdma cdma = (CellInfoCdma) cellInfo;
							CellIdentityCdma identity = cdma.getCellIdentity();
							CellSignalStrengthCdma signal = cdma
									.getCellSignalStrength();
							cdmaRecords.add(cdmaRecord(timestamp,
									cdmaIdentity(identity), cdmaSignal(signal)));
						}
					}
				}
			}

			mobileRecord = buildMobileRecord(gsmRecords, lteRecords,
					wcdmaRecords, cdmaRecords);
		} catch (Exception e) {
			// Only the message is logged, so the stack trace is lost and the caller just sees
			// null.
			Logger2.e(TAG, "Exception", e.getMessage());
		}
		return mobileRecord;

	}

	/**
	 * This method creates the GSM Identity record
	 */
	protected GsmIdentity createGSMIdentityRecord(CellIdentityGsm gsm) {
		RecordBuilder.GsmIdentityInput gsmIdentityInput = new RecordBuilder.GsmIdentityInput();
		gsmIdentityInput.cid = gsm.getCid();
		gsmIdentityInput.lac = gsm.getLac();
		gsmIdentityInput.mcc = gsm.getMcc();
		gsmIdentityInput.mnc = gsm.getMnc();
		
		return RecordBuilder.buildGSMIdentityRecord(gsmIdentityBuilder,
				gsmIdentityInput);
	}

	/**
	 * Returns null when there is no TelephonyManager, the SIM operator is null or empty, or
	 * location permission is missing. The lint check is suppressed because permission is checked
	 * through PermissionChecker.
	 */
	@SuppressLint("MissingPermission")
	public MobileRecord getMobileRecord() {
		MobileRecord ret = null;
		
		if (telephonyManager == null)
			return ret;

		String networkOperator = telephonyManager.getSimOperator();
		if (StringUtils.isNullOrEmpty(networkOperator))
			return ret;

		// get the list of the cell records
		if (PermissionChecker
				.getInstance(context).hasLocationPermission() == false)
			return ret;

		// The listener is created and registered lazily on the first permitted call; right after
		// registration it usually holds no cell info yet, so that call falls through to
		// getAllCellInfo.
		if (cellListener == null) {
			cellListener = new CellListener(context);
			telephonyManager.listen(cellListener,
					PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
							| PhoneStateListener.LISTEN_CELL_LOCATION
							| PhoneStateListener.LISTEN_CELL_INFO);
		}

		List<CellInfo> celllist = null;
		// A null or empty cache from the listener means no callback has delivered cells, so the
		// list is queried directly instead.
		if (cellListener.getCurrentCellInfo() == null
				|| cellListener.getCurrentCellInfo().isEmpty()) {
			celllist = telephonyManager.getAllCellInfo();
		} else {
			celllist = cellListener.getCurrentCellInfo();
		}

		// The listener's SignalStrength can be null before its first callback; lteSignal treats
		// null as an empty string and falls back to the cell's own values.
		ret = collectRecords(celllist, cellListener.getSignalStrength());

		return ret;
	}

	/**
	 * This method creates the LTE Identity record
	 */
	private LteIdentity lteIdentity(CellIdentityLte lte) {
		RecordBuilder.LteIdentityInput lteIdentityInput = new RecordBuilder.LteIdentityInput();
		lteIdentityInput.ci = lte.getCi();
		lteIdentityInput.tac = lte.getTac();
		lteIdentityInput.mcc = lte.getMcc();
		lteIdentityInput.mnc = lte.getMnc();
		lteIdentityInput.pci = lte.getPci();
		lteIdentityInput.tac2 = lte.getTac();
		// getEarfcn exists only from N onward; older releases get Integer.MAX_VALUE, the value the
		// platform itself reports for unavailable fields.
		if(AndroidUtils.getAndroidSdkVersion() >= Build.VERSION_CODES.N)
			lteIdentityInput.earfcn = lte.getEarfcn();
		else
			lteIdentityInput.earfcn = Integer.MAX_VALUE;
		
		return RecordBuilder.buildLteIdentityRecord(lteIdentityBuilder,
				lteIdentityInput);
	}

	/**
	 * This method creates the WCDMA Identity record
	 */
	private WcdmaIdentity wcdmaIdentity(CellIdentityWcdma wcdma) {
		RecordBuilder.WcdmaIdentityInput wcdmaIdentityInput = new RecordBuilder.WcdmaIdentityInput();
		wcdmaIdentityInput.cid = wcdma.getCid();
		wcdmaIdentityInput.lac = wcdma.getLac();
		wcdmaIdentityInput.mcc = wcdma.getMcc();
		wcdmaIdentityInput.mnc = wcdma.getMnc();
		wcdmaIdentityInput.psc = wcdma.getPsc();

		return RecordBuilder.buildWcdmaIdentityRecord(wcdmaIdentityBuilder,
				wcdmaIdentityInput);
	}

	/**
	 * This method creates the CDMA Identity record
	 */
	private CdmaIdentity cdmaIdentity(CellIdentityCdma cdma) {
		RecordBuilder.CdmaIdentityInput cdmaIdentityInput = new RecordBuilder.CdmaIdentityInput();

		cdmaIdentityInput.baseStationId = cdma.getBasestationId();
		cdmaIdentityInput.networkId = cdma.getNetworkId();
		cdmaIdentityInput.systemId = cdma.getSystemId();
		cdmaIdentityInput.latitude = cdma.getLatitude();
		cdmaIdentityInput.longitude = cdma.getLongitude();
		return RecordBuilder.buildCdmaIdentityRecord(cdmaIdentityBuilder,
				cdmaIdentityInput);
	}

	/**
	 * This method creates the GSM Signal record
	 */
	private GsmSignal gsmSignal(CellSignalStrength signalStrength) {

		RecordBuilder.GsmSignalInput gsmSignalInput = new RecordBuilder.GsmSignalInput();
		gsmSignalInput.dbm = signalStrength.getDbm();
		gsmSignalInput.level = signalStrength.getLevel();
		gsmSignalInput.asuLevel = signalStrength.getAsuLevel();

		GsmSignal gsmSignal = RecordBuilder.buildGSMSignalRecord(
				gsmSignalBuilder, gsmSignalInput);
		return gsmSignal;
	}

	/**
	 * This method creates the LTE Signal record
	 */
	private LteSignal lteSignal(CellSignalStrengthLte signalStrength,
			SignalStrength ss) {
		RecordBuilder.LteSignalInput lteSignalInput = new RecordBuilder.LteSignalInput();

		// Numeric values parsed from the SignalStrength text take precedence over the cell's own values
		String temp = (ss != null) ? ss.toString() : "";
		// Splitting on single spaces gives the positional fields read below; a null ss yields ""
		// and so an array of length 1, which makes indexes 9 to 11 all miss.
		String[] parts = temp.split(" ");

		lteSignalInput.dbm = signalStrength.getDbm();

		lteSignalInput.level = signalStrength.getLevel();
		lteSignalInput.asuLevel = signalStrength.getAsuLevel();

		// A parsed value wins; otherwise getRsrp is used only from API 26, where it was added.
		Integer parsedRsrp = parseIntOrNull(parts, 9);
		if (parsedRsrp != null) {
			lteSignalInput.rsrp = parsedRsrp;
		} else {
			if(AndroidUtils.getAndroidSdkVersion() >= 26){
				lteSignalInput.rsrp =signalStrength.getRsrp();
			}
		}

		// Below API 26 with no parsed value, rsrq and rssnr are set to Integer.MAX_VALUE so the
		// record still carries a value for them.
		Integer parsedRsrq = parseIntOrNull(parts, 10);
		if (parsedRsrq != null) {
			lteSignalInput.rsrq = parsedRsrq;
		} else {
			if(AndroidUtils.getAndroidSdkVersion() >= 26){
				lteSignalInput.rsrq = signalStrength.getRsrq();
			}else{
				lteSignalInput.rsrq = Integer.MAX_VALUE;
			}
		}

		Integer parsedRssnr = parseIntOrNull(parts, 11);
		if (parsedRssnr != null) {
			lteSignalInput.rssnr = parsedRssnr;
		} else {
			if(AndroidUtils.getAndroidSdkVersion() >= 26){
				lteSignalInput.rssnr = signalStrength.getRssnr();
			}else{
				lteSignalInput.rssnr = Integer.MAX_VALUE;
			}
		}

		// The log shows whichever source each value came from after the fallbacks above.
		Logger2.i(TAG, String.format("SignalStrength %d,   Rsrp %d, Rsrq %d, Rssnr %d", lteSignalInput.dbm, lteSignalInput.rsrp, lteSignalInput.rsrq, lteSignalInput.rssnr));
		LteSignal lteSignal = RecordBuilder.buildLteSignalRecord(
				lteSignalBuilder, lteSignalInput);
		return lteSignal;
	}

	/**
	 * Returns null instead of throwing for a short array or a non-numeric token: with 5 parts,
	 * index 9 gives null, "abc" gives null, and "-95" gives -95.
	 */
	private static Integer parseIntOrNull(String[] parts, int index) {
		if (parts.length <= index)
			return null;
		try {
			return Integer.valueOf(parts[index]);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * This method creates the WCDMA Signal record
	 */
	private WcdmaSignal wcdmaSignal(CellSignalStrengthWcdma signalStrength) {
		RecordBuilder.WcdmaSignalInput wcdmaSignalInput = new RecordBuilder.WcdmaSignalInput();
		wcdmaSignalInput.dbm = signalStrength.getDbm();
		wcdmaSignalInput.level = signalStrength.getLevel();
		wcdmaSignalInput.asuLevel = signalStrength.getAsuLevel();

		WcdmaSignal wcdmaSignal = RecordBuilder.buildWcdmaSignalRecord(
				wcdmaSignalBuilder, wcdmaSignalInput);
		return wcdmaSignal;
	}

	/**
	 * This method creates the GSM record
	 */
	private GsmRecord gsmRecord(long timestamp, GsmIdentity gsmIdentity,
			GsmSignal gsmSignal) {
		RecordBuilder.GsmRecordInput gsmRecordInput = new RecordBuilder.GsmRecordInput();
		gsmRecordInput.timeStamp = timestamp;
		gsmRecordInput.identity = gsmIdentity;
		gsmRecordInput.signal = gsmSignal;

		GsmRecord gsmRecord = RecordBuilder.buildGSMRecord(gsmRecordBuilder,
				gsmRecordInput);
		return gsmRecord;
	}

	/**
	 * This method creates the LTE record
	 */
	private LteRecord lteRecord(long timestamp, LteIdentity lteIdentity,
			LteSignal lteSignal) {
		RecordBuilder.LteRecordInput lteRecordInput = new RecordBuilder.LteRecordInput();
		lteRecordInput.timeStamp = timestamp;
		lteRecordInput.identity = lteIdentity;
		lteRecordInput.signal = lteSignal;

		LteRecord lteRecord = RecordBuilder.buildLteRecord(lteRecordBuilder,
				lteRecordInput);
		return lteRecord;
	}

	/**
	 * This method creates the WCDMA record
	 */
	private WcdmaRecord wcdmaRecord(long timestamp,
			WcdmaIdentity wcdmaIdentity, WcdmaSignal wcdmaSignal) {
		RecordBuilder.WcdmaRecordInput wcdmaRecordInput = new RecordBuilder.WcdmaRecordInput();
		wcdmaRecordInput.timeStamp = timestamp;
		wcdmaRecordInput.identity = wcdmaIdentity;
		wcdmaRecordInput.signal = wcdmaSignal;

		WcdmaRecord wcdmaRecord = RecordBuilder.buildWcdmaRecord(
				wcdmaRecordBuilder, wcdmaRecordInput);
		return wcdmaRecord;
	}

	/**
	 * This method creates the CDMA record
	 */
	private CdmaRecord cdmaRecord(long timestamp, CdmaIdentity cdmaIdentity,
			CdmaSignal cdmaSignal) {
		RecordBuilder.CdmaRecordInput cdmaRecordInput = new RecordBuilder.CdmaRecordInput();
		cdmaRecordInput.timeStamp = timestamp;
		cdmaRecordInput.identity = cdmaIdentity;
		cdmaRecordInput.signal = cdmaSignal;

		CdmaRecord cdmaRecord = RecordBuilder.buildCdmaRecord(
				cdmaRecordBuilder, cdmaRecordInput);
		return cdmaRecord;
	}

	/**
	 * This method creates the CDMA Signal record
	 */
	private CdmaSignal cdmaSignal(CellSignalStrengthCdma signalStrength) {

		RecordBuilder.CdmaSignalInput cdmaSignalInput = new RecordBuilder.CdmaSignalInput();
		// Only the CDMA dBm, EVDO dBm, CDMA level and CDMA Ec/Io reach the input.
		cdmaSignalInput.cdmaDbm = signalStrength.getCdmaDbm();
		cdmaSignalInput.evdoDbm = signalStrength.getEvdoDbm();
		cdmaSignalInput.cdmaLevel = signalStrength.getCdmaLevel();
		signalStrength.getEvdoLevel();
		cdmaSignalInput.cdmaEcio = signalStrength.getCdmaEcio();
		signalStrength.getEvdoSnr();

		CdmaSignal cdmaSignal = RecordBuilder.buildCdmaSignalRecord(
				cdmaSignalBuilder, cdmaSignalInput);
		return cdmaSignal;
	}

	/**
	 * This method creates the Mobile record
	 */
	private MobileRecord buildMobileRecord(List<GsmRecord> gsmRecords,
			List<LteRecord> lteRecords, List<WcdmaRecord> wcdmaRecords,
			List<CdmaRecord> cdmaRecords) {
		MobileRecord mobileRecord = null;
		// With no manager there is nothing to read roaming or operator from, so no record is built
		// even when the lists hold cells.
		if (telephonyManager != null) {
			RecordBuilder.MobileRecordInput mobileRecordInput = new RecordBuilder.MobileRecordInput();
			// Roaming is stored as an int flag: 1 when roaming, 0 otherwise.
			mobileRecordInput.roaming = telephonyManager.isNetworkRoaming()?1:0;

			// This is the registered network's operator, which can differ from the SIM operator
			// checked in getMobileRecord.
			String networkOperator = telephonyManager.getNetworkOperator();
			// A null or empty operator leaves the field at its default instead of storing an empty
			// string.
			if (!StringUtils.isNullOrEmpty(networkOperator)) {
				mobileRecordInput.networkOperator = networkOperator.trim();
			}

			mobileRecordInput.gsmRecords = gsmRecords;
			mobileRecordInput.lteRecords = lteRecords;
			mobileRecordInput.wcdmaRecords = wcdmaRecords;
			mobileRecordInput.cdmaRecords = cdmaRecords;
			// The network class comes from NetworkConnectivity for the same context rather than
			// from the cell list.
			mobileRecordInput.networkClass = NetworkConnectivity
					.getDetailedNetworkClass(context);

			mobileRecord = RecordBuilder.buildMobileRecord(mobileRecordBuilder,
					mobileRecordInput);
		}

		return mobileRecord;
	}
}
