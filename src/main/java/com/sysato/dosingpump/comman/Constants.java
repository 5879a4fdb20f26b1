/*
 * Collects the constants shared across the app: the shared-preference file name and its keys, the
 * default network address and port, string keys for values passed between screens, integer codes
 * from 1001 to 1020, and firmware file names for each model and language. All are compile-time
 * constants, so any class that uses them gets the values copied in when it is compiled.
 */
package com.sysato.dosingpump.comman;

public class Constants {
    public static final String APP_VERSION = "1.2.0";

    /** SP_NAME */
    public static final String SP_NAME="ksp_f04a_plus";
    /** SP_Net_IP */
    public static final String SP_NET_IP="sp_net_ip";
    /**
     * Each *_VALUE constant is the default paired with the key above it; this address is the same
     * as DEFAULT_IP.
     */
    public static final String SP_NET_IP_VALUE="10.10.100.254";
    /** SP_Net_Prot */
    public static final String SP_NET_PROT="sp_net_port";
    public static final int SP_NET_PROT_VALUE=8899;
    /** SP Pump Name*/
    public static final String SP_PUMP_NAME="sp_pump_name";
    /** Mode State */
    public static final String SP_MODE_STATE="sp_mode_state";
    /** Temperature Display Mode*/
    public static final String SP_TEMPERATURE_DISMODE="sp_temperature_dismode";
    /** chemical pump 4 */
    public static final String SP_CHEMICAL_PUMP4="sp_chemical_pump4";
    /** chemical pump 5 */
    public static final String SP_CHEMICAL_PUMP5="sp_chemical_pump5";

    /**
     * The stored key is the string "sp_frmware_version", not the constant's name. Changing the
     * string would stop the app from finding values saved under the old key.
     */
    public static final String SP_FIRMWARE_VERSION = "sp_frmware_version";
    public static final String SP_FIRMWARE_APP_VERSION = "sp_firmware_app_version";

    public static final String SERIAL_NUMBER = "serial_number";//序列号
    public static final String NUMBER_SIGNED = "number_signed";//有符号
    public static final String VOLUME = "volume";//体积
    /**
     * The stored key is "day_value" even though the constant is named DAY_VOLUME; code compares
     * the string value, not the name.
     */
    public static final String DAY_VOLUME = "day_value";//每天体积
    public static final String HOUR = "hour";//小时
    public static final String MINUTE = "minute";//分钟
    public static final String LIQUID_SWITCH_STATE = "liquid_switch_state";//液体选择中的选择状态
    public static final String MAX_TEMP = "max_temp";//最大阈值
    public static final String MIN_TEMP = "min_temp";//最小阈值
    public static final String ML10TIME = "ml10time";//重新校准时间
    public static final String LISTVIEW_POSITION = "listview_position";//流速列表位置
    public static final String NAME = "name";//名称
    /**
     * UseGuidanceListActivity writes the same "title" and "name" strings as literals, so changing
     * these values would not reach that screen.
     */
    public static final String TITLE = "title";//title
    public static final String CHANNEL_NAME = "channel_name";//名称
    public static final String FLOW_VALUE = "flow_value";//流量
    public static final String TEXT_POSITION = "text_position";

    /** 自定义设置 */
    public static final String START_STATUS= "start_status";
    public static final String AUTO_CUSTOM= "auto_custom";
    public static final String PLAN_LISTS= "plan_lists";
    public static final String PLAN_SIZE= "plan_size";
    /**
     * The integer codes from 1001 to 1020 are all distinct. A new code must avoid these values so
     * that code branching on them can still tell them apart.
     */
    public static final int MODIFY_PLAN=1006;
    public static final int ADD_PLAN=1007;
    public static final String POSITION= "position";
    public static final int SET_WEEK_SELECT=1005;
    public static final int RUN_MODE_SELECT_SET=1004;
    public static final int SET_RUN_COUNT=1003;
    public static final String ISMODIFY= "ismodify";
    public static final int DAY_ADD_VOLUME=1002;
    public static final int MODE_SELECT_SET=1001;
    public static final String IS_ADD_PLAN="is_add_plan";
    public static final int SET_CALIBRATION_TIME=1009;
    public static final int SELECT_PUMP=1008;
    public static final int TEMP_UNIT_SET=1010;
    public static final int TEMP_MAX_SET=1011;
    public static final int TEMP_MIN_SET=1012;
    public static final int CALIBRATION_TIME_SET=1013;
    public static final int ALL_VOLUME_SET=1014;
    public static final int REAGENT_NAME_SET=1015;
    public static final int SET_PLAN_LIST=1016;//编辑设置
    public static final int SET_SOLVENT_BOTTLE=1017;//溶剂瓶设置
    public static final int SET_TEMP=1018;//温度单位设置
    public static final int MODE_PARAMS_SET=1019;//模式参数设置
    public static final int SET_FLOW_ACT=1020;//流量校准设置

    /** PUMP TYPE*/
    public static final String PUMP_TYPE = "pump_type";//泵的类型F04A G66L等


    //select frm name
    public static final String SELECT_RESULT= "select_result";
    public static final String SELECT_RESULT_LIST= "select_result_list";
    public static final String SELECT_RESULT_EDITTEXT= "select_result_edittext";


    public static final String SELECT_TITLE= "select_title";
    public static final String SELECT_NAME= "select_name";
    public static final String SELECT_VALUE= "select_value";
    public static final String SELECT_LIST= "select_list";
    public static final String MODE_INFO = "mode_info";


    /**
     * These are the strings "0" and "1", not integers.
     */
    public static final String ZERO = "0";
    public static final String ONE = "1";

    public static final String CALIBRATION_TIME = "calibration_time";
    public static final String WORK_NUM = "work_num";
    /** 记住密码 */
    public static final String SAVE_PASSWORD = "save_password";
    public static final String SP_PASSWORD = "sp_password";
    /** 网络ip */
    public static final String IP = "ip";
    public static final String NUM = "num";
    /**默认的本地服务器ip地址*/
    public static final String DEFAULT_IP = "10.10.100.254";
    public static final String ONLY_TIME = "only_time";
    /**版本号*/
    public static final String VERSION_1 = "version_1";
    public static final String VERSION_2 = "version_2";
    public static final String VERSION_3 = "version_3";

    /** firmware */
    public static final String f4_firmware_name_en = "F4_1.1.14_EN.bin";
    public static final String f4_firmware_name_cn = "F4_1.1.14_CN.bin";
    public static final String x4_firmware_name_en = "X4_1.1.14_EN.bin";
    public static final String x4_firmware_name_cn = "X4_1.1.14_CN.bin";
    public static final String f4_plus_firmware_name_en = "F4P_1.1.11_EN.bin";
    public static final String f4_plus_firmware_name_cn = "F4P_1.1.11_CN.bin";
    public static final String x4_plus_firmware_name_en = "X4P_1.1.13_EN.bin";
    public static final String x4_plus_firmware_name_cn = "X4P_1.1.13_CN.bin";

    public static final String NICKNAME = "nickname";
    /**
     * This action string starts with a package prefix other than this app's package. It only
     * matches intents or filters that use exactly the same string.
     */
    public static final String ACTION_WORK_REBOOT = "com.sysato.kspf04aplus.activity.WorkActivity";
}
