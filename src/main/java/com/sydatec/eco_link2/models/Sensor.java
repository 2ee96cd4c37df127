/*
 * Models one sensor attached to a counter, turning raw readings (index, reference, parameters,
 * version strings, I2C address, counts, state, battery) into a SensorType and two flags, double
 * detection and speed. The type comes from the I2C address and is sometimes refined by the
 * software version, by parameter 4, or by the counter that BluetoothService currently holds.
 * Hardware and software versions are then read against that type, so the type must be set first.
 * Display names come from the static context that every constructor stores. The two statement
 * writers are C2 for fully described sensors and C1 for sensors built from count, speed and tempo
 * only.
 */
package com.sydatec.eco_link2.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.services.BluetoothService;

import java.util.Arrays;

public class Sensor implements Parcelable, Cloneable {
    /**
     * Parameter-3 presets for each sensor family; paired plain and CICO values differ only in the
     * lowest bit, for example 0x0162 and 0x0163.
     */
    public static final int Z1B_PARAM_03_TOTAL_SELECTIVITY = 0x0162;
	public static final int Z1B_PARAM_03_TOTAL_SELECTIVITY_CICO = 0x0163;
	public static final int Z1B_PARAM_03_LATERAL_SELECTIVITY = 0x016A;
	
	public static final int Z1B_PARAM_03_BIKEWAY = 0x01C0;
	public static final int Z1B_PARAM_03_GREENWAY = 0x01C8;
	public static final int Z1B_PARAM_03_BIKEWAY_HIGH_TRAFFIC = 0x01D0;
	
	public static final int Z1B_PARAM_03_BIKEWAY_CICO = 0x01C1;
	public static final int Z1B_PARAM_03_GREENWAY_CICO = 0x01C9;
	public static final int Z1B_PARAM_03_BIKEWAY_HIGH_TRAFFIC_CICO = 0x01D1;
	
	public static final int PYRO_PARAM_03_VERY_SHORT_RANGE = 0x0100;
	public static final int PYRO_PARAM_03_SHORT_RANGE = 0x0101;
	public static final int PYRO_PARAM_03_MEDIUM_RANGE = 0x0112;
	public static final int PYRO_PARAM_03_LONG_RANGE = 0x0113;
	public static final int PYRO_PARAM_03_CROWD_ALGORITHM = 0x0108;
	public static final int PYRO_DEFAUT_TEMPO = 500;
	
	public static final int TUBE_PARAM_03_roadway = 0x0103;
	public static final int TUBE_PARAM_03_multi_use_path = 0x0123;
	public static final int TUBE_PARAM_03_bikeway = 0x0101;
	public static final int TUBE_PARAM_03_bikeway_high_traffic = 0x0111;
	public static final int TUBE_PARAM7_roadway_high_vehicle = 0x0064;
	public static final int TUBE_PARAM7 = 0x00;
	public static final int TUBE_DEFAUT_TEMPO = 400;
	public static final int TUBE_DEFAUT_EMPAT_VELO = 15;
	public static final int TUBE_DEFAUT_EMPAT_AUTO = 60;
	public static final int TUBE_DEFAUT_MAX_CYCLE_SPEED = 36;


	public static final int MULTIMOBILE_PARAM_08_MULTI = 0x00;
	public static final int MULTIMOBILE_PARAM_08_INDEPENDANTLY = 0x01;
	public static final int MULTIMOBILE_PARAM_08_BICYCLE = 0x02;
	public static final int MULTIMOBILE_PARAM_08_PEDESTRIAN = 0x03;


	public static final int Z2B_PARAM_03_GREENWAY = 0x0101;
	public static final int Z2B_PARAM_03_BIKEWAY = 0x0111;
	public static final int Z2B_PARAM_03_BIKEWAY_HIGH_TRAFFIC = 0x0119;
	public static final int Z2B_PARAM_03_BIKEWAY_WITH_INTERFERENCE = 0x0105;
	public static final int Z2B_PARAM_03_TOTAL_SELECTIVITY = 0x01E3;
	public static final int Z2B_DEFAUT_TEMPO = 100;
	
	public static final int Z1B_DEFAUT_TEMPO = 150;
	public static final int Z1B_DEFAUT_SPEED = 40;
	public static final int Z2B_DEFAUT_SPEED = 40;

	public static final int SMARTSENSOR_PARAM_00_NORMAL = 0x00;
	public static final int SMARTSENSOR_PARAM_00_VELO = 0x02;
	public static final int SMARTSENSOR_PARAM_00_VELOCHEVAUX = 0x03;

    /**
     * Shared by every Sensor and overwritten by each constructor call; the Parcel constructor
     * leaves it unset, so a restored sensor can only be named once some other sensor has been
     * built.
     */
    private static Context sContext;
	
    public static enum SensorType { PYRO, PNEUM, ZELT_VELO, ZELT_AUTO, MULTI2DS, MULTI2G, DALLE, CAMERA, TOTEM, ZELT_UNIV, CITIX, MULTI_MOBILE, CUSTOM, UNDEFINED };

    private static final String TAG = "Sensor";
    
    public static final Parcelable.Creator<Sensor> CREATOR = new Parcelable.Creator<Sensor>() {
        @Override
        public Sensor createFromParcel(Parcel in) {
            return new Sensor(in);
        }

        @Override
        public Sensor[] newArray(int size) {
            return new Sensor[size];
        }
    };

    private int mIndex;
    private String mReference;
    /**
     * Read as exactly ten entries by toStatementFileStringC2 and by the ZELT_UNIV test in
     * sensorTypeFromI2CAddress.
     */
    private int[] mParameters;
    private String mHardwareVersion;
    private String mSoftwareVersion;
    private int mI2CAddress;
    private SensorType mType;
    private int mNbCounts;
    private int mState;
    private int mBattery;
	/**
	 * Set only by the short constructor or the setters; null for sensors from the full
	 * constructor, which C1 then prints as "null".
	 */
	private Integer mTempo;
	private Integer mSensibilite;
    /**
     * Number parsed from mSoftwareVersion by setSoftwareVersion, 0 when parsing fails.
     */
    private int mVersionSoft;
    
    /**
     * Derived, not read from the device: set by sensorTypeFromI2CAddress for ZELT_UNIV and by
     * setHardwareVersion for the other types.
     */
    private boolean mDoubleDetection;
	/**
	 * Set to true only for ZELT_VELO sensors whose hardware version starts with "S2", and nothing
	 * here clears it again; it swaps the ZELT_VELO label for a speed label.
	 */
	private boolean mVitesse;

    public Sensor(Context context, int index, String reference, int[] parameters, String hardwareVersion, String softwareVersion, int address, int count, int state, int battery) {
        this.sContext = context;
    	this.mIndex = index;
        this.mReference = reference;
        this.mParameters = parameters;
        
        // Order matters. The software version must be stored before the address, because the
        // ZELT_VELO addresses read it to decide between ZELT_VELO and ZELT_UNIV. mParameters, set
        // above, is read there for the ZELT_UNIV double-detection flag.
        this.mSoftwareVersion = softwareVersion;

        this.setI2CAddress(address);

        // Type is computed a second time, which may also reset mDoubleDetection for ZELT_UNIV
        // before setHardwareVersion applies its own rules.
        this.mType = sensorTypeFromI2CAddress(address);
        // Parsed once the type is known, since MULTI2G versions follow their own rule.
        this.setSoftwareVersion(softwareVersion);
        this.setHardwareVersion(hardwareVersion);

        this.mNbCounts = count;
        this.mState = state;
        this.mBattery = battery;
    }

	/**
	 * Lightweight sensor with no versions, address or reference; speed is stored as mSensibilite
	 * and slow as mTempo, the two values C1 writes out.
	 */
	public Sensor(Context context, int index, int count, int speed, int slow) {
		this.sContext = context;
		this.mIndex = index;
		this.mNbCounts = count;
		// UNDEFINED is named with its index by stringFromSensorType, for example "<undefined
		// label> 3".
		this.mType = SensorType.UNDEFINED;
		this.setmTempo(slow);
		this.setmSensibilite(speed);
		// Ten zeroed parameters, so toStatementFileStringC2, which assumes ten entries, still
		// works.
		this.mParameters = new int[10];
		for(int i=0;i<10;i++){this.mParameters[i]=0;}
	}

	/**
	 * Object.clone is shallow, so the copy shares the same mParameters array and changes to its
	 * entries show in both sensors.
	 */
	@Override
	public Object clone(){
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

    // region Getter & Setter

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        this.mIndex = index;
    }

    public String getReference() {
        return mReference;
    }

    public void setReference(String reference) {
        this.mReference = reference;
    }

    public int[] getParameters() {
        return mParameters;
    }

    public void setParameters(int[] parameters) {
        this.mParameters = parameters;
    }

    public String getHardwareVersion() {
        return mHardwareVersion;
    }

    /**
     * Must run after mType is set. Example: ZELT_VELO with "L2…" gives double detection; "S2…"
     * gives double detection and speed; ZELT_AUTO with "A2…" (second character '2') gives double
     * detection. For ZELT_UNIV the flag from parameter 4 is left as it is.
     */
    public void setHardwareVersion(String hardwareVersion) {
        this.mHardwareVersion = hardwareVersion;
		
		// Clears the flag first so a type or version change cannot keep a stale true from an
		// earlier call.
		if(this.mType != Sensor.SensorType.ZELT_UNIV)
				this.setDoubleDetection(false);

		// A null or one-character version throws here; the exception is swallowed and the flag
		// keeps the value reached so far.
		try{
			if(this.mHardwareVersion.startsWith("L2") && this.mType == Sensor.SensorType.ZELT_VELO)
				this.setDoubleDetection(true);
			else if(this.mHardwareVersion.startsWith("S2") && this.mType == Sensor.SensorType.ZELT_VELO) {
				this.setDoubleDetection(true);
				this.setmVitesse(true);
			}

			String tmp = this.mHardwareVersion.substring(1,2);
			if(tmp.equals("2") && this.mType == Sensor.SensorType.ZELT_AUTO)
				this.setDoubleDetection(true);
		}catch (Exception e) {}
    }

    public String getSoftwareVersion() {
        return mSoftwareVersion;
    }

    /**
     * Depends on mType. For MULTI2G, characters 1 to 3 are taken and dots removed: "V1.2.0" gives
     * "1.2", then "12", then 12. For other types the first two characters are used: "21.05" gives
     * 21. Null, short or non-numeric input gives 0.
     */
    public void setSoftwareVersion(String softwareVersion) {
        this.mSoftwareVersion = softwareVersion;

        if(this.mType == Sensor.SensorType.MULTI2G){
            try{
                this.mVersionSoft = Integer.parseInt(this.mSoftwareVersion.substring(1, 4).replace(".", ""));
            }catch(Exception e) {
                this.mVersionSoft = 0;
            }
        }else{
            try{
                this.mVersionSoft = Integer.parseInt(this.mSoftwareVersion.substring(0, 2));
            }catch(Exception e) {
                this.mVersionSoft = 0;
            }
        }
    }

    public int getI2CAddress() {
        return mI2CAddress;
    }

    /**
     * Recomputes the type from the current mSoftwareVersion and mParameters, so calling it before
     * those are set can yield ZELT_VELO where ZELT_UNIV was meant.
     */
    public void setI2CAddress(int address) {
        this.mI2CAddress = address;
        this.mType = sensorTypeFromI2CAddress(address);
    }

    public SensorType getType() {
        return mType;
    }

    public int getNbCounts() {
        return mNbCounts;
    }

    public void setNbCounts(int nbCounts) {
        this.mNbCounts = nbCounts;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        this.mState = state;
    }

    public int getBattery() {
        return mBattery;
    }

    public void setBattery(int battery) {
        this.mBattery = battery;
    }

    // endregion

    // region Custom Methods

	public SensorType sensorTypeFromI2CAddress(int address){
        SensorType type = SensorType.UNDEFINED;

        switch(address){
            case 0x00: type = SensorType.ZELT_UNIV; break;
            case 0x10: type = SensorType.ZELT_UNIV; break;
            case 0x20: type = SensorType.ZELT_UNIV; break;
            case 0x30: type = SensorType.ZELT_UNIV; break;
            case 0x40: type = SensorType.ZELT_UNIV; break;
            case 0x50: type = SensorType.ZELT_UNIV; break;
            case 0x60: type = SensorType.ZELT_UNIV; break;
            case 0x70: type = SensorType.ZELT_UNIV; break;

            case 0x02: type = SensorType.TOTEM; break;

            case 0x04:
            case 0x14:
            case 0x24:
            case 0x34:
            case 0x44:
            case 0x54:
            case 0x64:
            case 0x74: type = SensorType.DALLE; break;

            case 0x06:
			case 0x16:
			case 0x26: 
			case 0x36:
			case 0x46:
			case 0x56:
			case 0x66:
			case 0x76:
			case 0x86:
			case 0x96:
			case 0xa6:
			case 0xb6:
			case 0xC6:
			case 0xD6:
			case 0xE6:
			// For example the software version "21u…" or "21:…" turns a ZELT_VELO address into
			// ZELT_UNIV; a null or two-character version throws, the exception is swallowed, and
			// the type stays ZELT_VELO.
			case 0xF6: type = SensorType.ZELT_VELO; try{  if(this.mSoftwareVersion.subSequence(2,3).equals("u") || this.mSoftwareVersion.subSequence(2,3).equals(":")){type = SensorType.ZELT_UNIV;}  } catch(Exception e){} break;

            case 0x08: type = SensorType.ZELT_AUTO;  break;
            case 0x18: type = SensorType.ZELT_AUTO;  break;
            case 0x28: type = SensorType.ZELT_AUTO;  break;
            case 0x38: type = SensorType.ZELT_AUTO;  break;
            case 0x48: type = SensorType.ZELT_AUTO;  break;
            case 0x58: type = SensorType.ZELT_AUTO;  break;
            case 0x68: type = SensorType.ZELT_AUTO;  break;
            case 0x78: type = SensorType.ZELT_AUTO;  break;

            case 0x0a: type = SensorType.PYRO; break;
            case 0x1a: type = SensorType.PYRO; break;
            case 0x2a: type = SensorType.PYRO; break;
            case 0x3a: type = SensorType.PYRO; break;
            case 0x4a: type = SensorType.PYRO; break;
            case 0x5a: type = SensorType.PYRO; break;
            case 0x6a: type = SensorType.PYRO; break;
            case 0x7a: type = SensorType.PYRO; break;
            case 0xaa: type = SensorType.PYRO; break;

            case 0x0C: type = SensorType.PNEUM; break;
            case 0x1C: type = SensorType.PNEUM; break;
            case 0x2C: type = SensorType.PNEUM; break;
            case 0x3C: type = SensorType.PNEUM; break;
            case 0x4C: type = SensorType.PNEUM; break;
            case 0x5C: type = SensorType.PNEUM; break;
            case 0x6C: type = SensorType.PNEUM; break;
            case 0x7C: type = SensorType.PNEUM; break;

            case 0xe0:
            case 0xe2:
            case 0xe4: type = SensorType.CAMERA; break;

            case 0x0E:
            case 0x1E:
            case 0x2E: 
            case 0x3E: type = SensorType.MULTI2DS; break;

            case 0x8E:
            case 0x9E:
            case 0xAE:
            case 0xBE: {
                // Result depends on which counter the Bluetooth service holds at call time; with
                // no counter these addresses give MULTI2G.
                Counter counter = BluetoothService.getInstance().getCounter();
                if(counter != null && counter.isMultiMobile())
                    type = SensorType.MULTI_MOBILE;
                else
                    type = SensorType.MULTI2G;
			}break;

			case 0x82: type = SensorType.CITIX; break;

            case 0x12:
            case 0x22:
            case 0x32:
            case 0x42: type = SensorType.CUSTOM; break;

            default: type = SensorType.UNDEFINED; break;
        }


        // Only the low byte of parameter 4 counts: 0x0108 gives 0x08, which is in the set, so
        // double detection is on. Without exactly ten parameters the flag is left unchanged.
        if(type == SensorType.ZELT_UNIV){
            if(mParameters != null && mParameters.length == 10){

                int maParam4 = mParameters[4] & 0x00FF;

                if(maParam4 == 0x08 || maParam4 == 0x09 || maParam4 == 0x0B || maParam4 == 0x0C || maParam4 == 0x0F || maParam4 == 0x10 || maParam4 == 0x14) {
                    this.setDoubleDetection(true);
                }else{
                    this.setDoubleDetection(false);
                }
            }
        }

        return type;
    }

    /**
     * Requires sContext to have been set by a constructor. HD or SD is appended from
     * mDoubleDetection for ZELT_VELO, ZELT_AUTO and ZELT_UNIV, except that a ZELT_VELO with
     * mVitesse gets the speed label with no suffix.
     */
    public static String stringFromSensorType(Sensor sensor){
        SensorType type = sensor.getType();
        String string;
        switch(type){
            case PYRO: string = sContext.getResources().getString(R.string.sensor_type_pyro); break;
            case PNEUM: string = sContext.getResources().getString(R.string.sensor_type_pneum); break;
			case ZELT_VELO:
				string = sContext.getResources().getString(R.string.sensor_type_zeltvelo);
				if(sensor.mVitesse)
					string = sContext.getResources().getString(R.string.config_sensor_zelt2bvitesse);
				else {
					if (sensor.mDoubleDetection)
						string += " HD";
					else
						string += " SD";
				}
				break;
            case ZELT_AUTO:
				string = sContext.getResources().getString(R.string.sensor_type_zeltauto);
				if(sensor.mDoubleDetection)
					string += " HD";
				else
					string += " SD";
				break;
            case MULTI2DS: string = sContext.getResources().getString(R.string.sensor_type_multi2ds); break;
            case MULTI_MOBILE: string = sContext.getResources().getString(R.string.multi_mobile); break;
            case MULTI2G: string = sContext.getResources().getString(R.string.sensor_type_multi2g); break;
            case DALLE: string = sContext.getResources().getString(R.string.sensor_type_dalle); break;
			case CAMERA: string = sContext.getResources().getString(R.string.sensor_type_camera); break;
			case CITIX: string = sContext.getResources().getString(R.string.sensor_type_citix); break;                

            case TOTEM: string = sContext.getResources().getString(R.string.sensor_type_totem); break;
			case ZELT_UNIV: string = sContext.getResources().getString(R.string.sensor_type_zelt_univ);
				if(sensor.mDoubleDetection)
					string += " HD";
				else
					string += " SD";
				break;
			case CUSTOM:
				string = sContext.getResources().getString(R.string.sensor_type_custom);
				break;

            default: string = sContext.getResources().getString(R.string.sensor_type_undefined) + " " + sensor.getIndex();break;
        }

        return string;
    }

    @Override
    public String toString(){
        return "Sensor(" +
                "\n\tindex: " + this.mIndex +
                "\n\treference: " + this.mReference +
                "\n\tparameters: " + Arrays.toString(this.mParameters) +
                "\n\thardwareVersion: " + this.mHardwareVersion +
                "\n\tsoftwareVersion: " + this.mSoftwareVersion +
                "\n\tI2CAddress: " + this.mI2CAddress +
                "\n\ttype: " + stringFromSensorType(this) +
                "\n\tnbCounts: " + this.mNbCounts +
                "\n\tstate: " + this.mState +
                "\n\tbattery: " + this.mBattery  +
                "\n)";
    }

	/**
	 * sensorID is the caller's section number, separate from mIndex. Keys are zero-padded by the
	 * literal "0": Param[00] to Param[09]. Values use four hex digits, so 0x162 prints 0x0162. The
	 * I2C address prints in decimal, so 0x16 prints 22. Fewer than ten parameters throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String toStatementFileStringC2(int sensorID){

		String fileString = "\t[Capteur " + sensorID + "]\n";
		fileString += "\t\tIDX= " + mIndex + "\n";
		fileString += "\t\tREF= " + mReference + "\n";

		for(int i=0;i<10;i++){
			fileString += "\t\tParam[0" + i + "]= 0x" + String.format("%04X", mParameters[i]).toUpperCase() + "\n";
		}

		fileString += "\t\tVLOG= " + mSoftwareVersion + "\n";
		fileString += "\t\tVMAT= " + mHardwareVersion + "\n";

		fileString += "\t\t@I2C= " + mI2CAddress + "\n";

		fileString += "\t\tnb_compt_capt= " + mNbCounts + "\n";

		fileString += "\t\tEtat_capt= " + mState + "\n";

		fileString += "\t\tPile= " + mBattery + "\n";

		return fileString;
	}

	public String toStatementFileStringC1(int sensorID){
		String fileString = "\t[Capteur " + sensorID + "]\n";
		fileString += "\t\tSensibilite= " + this.mSensibilite + "\n";
		fileString += "\t\ttempo= " + this.mTempo + "\n";
		return fileString;
	}

    /**
     * Returns the first sensor whose index matches, or null when the array is null, the index is
     * zero or negative, or nothing matches; array entries must be non-null.
     */
    public static Sensor getSensorByIndex(Sensor[] sensors, int index) {
        if(sensors != null && index > 0 ){
            for(Sensor sensor:sensors) {
                if(sensor.getIndex() == index){
                    return sensor;
                }
            }
        }
        return null;
    }

    // endregion

    // region Parcelable

    private Sensor(Parcel in) {
        this.mIndex = in.readInt();

        this.mReference = in.readString();
        this.mParameters = in.createIntArray();

        this.mHardwareVersion = in.readString();
        this.mSoftwareVersion = in.readString();

        this.mI2CAddress = in.readInt();
        
        // Relies on the enum order being the same on both sides, since only the ordinal crosses
        // the parcel.
        this.mType = SensorType.values()[in.readInt()];

        this.mNbCounts = in.readInt();
        this.mState = in.readInt();
        this.mBattery = in.readInt();

		this.mTempo = (Integer) in.readValue(null);
		this.mSensibilite = (Integer) in.readValue(null);

        this.mVersionSoft = in.readInt();

        this.mDoubleDetection = in.readByte() != 0;
		this.mVitesse = in.readByte() != 0;


    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mIndex);

        dest.writeString(this.mReference);
        dest.writeIntArray(this.mParameters);

        dest.writeString(this.mHardwareVersion);
        dest.writeString(this.mSoftwareVersion);

        dest.writeInt(this.mI2CAddress);
        // mType is never null here, because every constructor and setI2CAddress assign it from a
        // lookup that always returns a value.
        dest.writeInt(this.mType.ordinal());

        dest.writeInt(this.mNbCounts);
        dest.writeInt(this.mState);
        dest.writeInt(this.mBattery);

		// Written as values, so the null tempo and sensibilite of a full-constructor sensor travel.
		dest.writeValue(this.mTempo);
		dest.writeValue(this.mSensibilite);

        dest.writeInt(this.mVersionSoft);

        // Booleans travel as single bytes, and the reader treats any non-zero byte as true.
        dest.writeByte((byte) (mDoubleDetection ? 1 : 0));
		dest.writeByte((byte) (mVitesse ? 1 : 0));


    }

    // endregion

    private void refreshSensorInfo() {

    }

	public Integer getmTempo() {
		return mTempo;
	}

	public void setmTempo(Integer mTempo) {
		this.mTempo = mTempo;
	}

	public Integer getmSensibilite() {
		return mSensibilite;
	}

	public void setmSensibilite(Integer mSensibilite) {
		this.mSensibilite = mSensibilite;
	}

    public boolean isDoubleDetection() {
        return mDoubleDetection;
    }

    public void setDoubleDetection(boolean doubleDetection) {
        this.mDoubleDetection = doubleDetection;
    }
	
	
	public boolean ismVitesse() {
        return mVitesse;
    }

    public void setmVitesse(boolean pVitesse) {
        this.mVitesse = pVitesse;
    }

    public int getmVersionSoft() {
        return mVersionSoft;
    }

    /**
     * Overrides the parsed value only until the next setSoftwareVersion call.
     */
    public void setmVersionSoft(int mVersionSoft) {
        this.mVersionSoft = mVersionSoft;
    }

}
