/*
 * Integer codes for messages passed between parts of the app; the code shown puts one into an
 * Intent with setFlags and sends it on the local "udpRcvMsg" broadcast action. Values run 1 to 85
 * without gaps and then 100 to 104, and every value is distinct. As interface fields, each is
 * implicitly public static final, so they are compile-time constants that can serve as switch case
 * labels.
 */
package com.zenrevio.stj79;

public interface messageType {
    /*********************************************************
     *  消息类型
     *********************************************************/
    int TI_BOOTLOADER_STATE_OK                 = 1;
    /**
     * A new code needs a value that no constant here uses, since two names sharing one value
     * cannot be told apart once sent.
     */
    int TI_BOOTLOADER_RECEIVE_ACK              = 2;
    int ENABLE_READ_LOG_BUTTON                 = 3;
    int TI_BOOTLOADER_PROGRAM_MODE             = 4;
    int TI_BOOTLOADER_RECEIVE_VER              = 5;
    int DATA_CHECK_ERR                         = 6;
    int SET_SUCCESS                            = 7;
    int RADAR_PARAMETER                        = 8;
    int TARGET_APPEAR                          = 9;
    int TARGET_DISAPPEAR                       = 10;
    int WIFI_SSID                              = 11;
    int WIFI_PASSWORD                          = 12;
    int WIFI_VERSION                           = 13;
    int RADAR_LOG                              = 14;
    int SBL_ENABLE_PROGRAM_MODE                = 15;
    int SBL_DISABLE_PROGRAM_MODE               = 16;
    int SBL_SINGLE_DATA_OK                     = 17;
    int SBL_TOTAL_DATA_OK                      = 18;
    int SBL_WRITE_DATA_OK                      = 19;
    int SBL_RADAR_NO_RESPONSE                  = 20;
    int WIFI_CONNECT_SUCCESS                   = 21;
    int WIFI_BLE_USB_CONNECT_FAIL              = 22;
    int DEBUG_MESSAGE                          = 23;
    int RADAR_SOFTWARE_VERSION                 = 24;
    int MACHINE_SERIAL_NUMBER                  = 25;
    int PCB_SERIAL_NUMBER                      = 26;
    int CLOSE_UPGRADE_PROGRESS_BAR             = 27;
    int OPEN_UPGRADE_PROGRESS_BAR              = 28;
    int CHANGE_UPGRADE_BUTTON                  = 29;
    int RADAR_RECEIVE_WIFI_FIRMWARE            = 30;
    int RADAR_WRITE_WIFI_FIRMWARE              = 31;
    int WIFI_FIRMWARE_UPGRADE_SUCCESS          = 32;
    int WIFI_FIRMWARE_UPGRADE_FAIL             = 33;
    /**
     * RADAR_BACKGROUND_79_1, RADAR_BACKGROUND_24G and RADAR_BACKGROUND_79_3 are the separate,
     * non-consecutive codes 34, 43 and 45.
     */
    int RADAR_BACKGROUND_79_1                  = 34;
    int WIFI_DISCONNECT_SUCCESS                = 35;
    int SHOW_UPDATE_MESSAGE                    = 36;
    int TEN_POINT_CLOUD                        = 37;
    int USB_CONNECT_SUCCESS                    = 38;
    int USB_DISCONNECT_SUCCESS                 = 39;
    int RADAR_TIME                             = 40;
    int VEHICLE_COUNT                          = 41;
    int CHIP_ID                                = 42;
    int RADAR_BACKGROUND_24G                   = 43;
    int RADAR_FACE_TO_FACE                     = 44;
    int RADAR_BACKGROUND_79_3                  = 45;
    int SET_FAIL                               = 46;
    int FLASH_KEY                              = 47;
    int YYB_SHOW_PROGRESS_HUD                  = 48;
    int YYB_DISMISS_PROGRESS_HUD               = 49;
    int RADAR_HARDWARE_VERSION                 = 50;
    int RADAR_HARDWARE_VERSION_REBOOT          = 51;
    /**
     * developerMode sends this when the usb switch changes, with the extra string
     * "REFRESH_SIDE_BAR".
     */
    int REFRESH_SIDE_BAR                       = 52;
    int RADAR_ALL_MESSAGE                      = 53;
    int ONE_HUNDRED_POINT_CLOUD                = 54;
    int AOP_POINT_CLOUD                        = 55;
    int LONG_CLICK_BUTTON                      = 56;
    /**
     * The *_INFO codes 57 to 66 are separate values from similarly named codes, such as
     * RADAR_PARAMETER at 8 and RADAR_TIME at 40.
     */
    int RADAR_PARAMETER_INFO                   = 57;
    int RADAR_SOFTWARE_VER_INFO                = 58;
    int RADAR_FLASH_KEY_INFO                   = 59;
    int RADAR_WIFI_SSID_INFO                   = 60;
    int RADAR_WIFI_VER_INFO                    = 61;
    int RADAR_MACHINE_SN_INFO                  = 62;
    int RADAR_PCB_SN_INFO                      = 63;
    int RADAR_TIME_INFO                        = 64;
    int RADAR_CHIP_ID_INFO                     = 65;
    int RADAR_READ_INFO_OVER                   = 66;
    int SELF_UPDATE_CHECK_FAILURE              = 67;
    int SELF_UPDATE_NO_UPDATE                  = 68;
    int SELF_UPDATE_METHOD_NORMAL              = 69;
    int SELF_UPDATE_METHOD_BY_PATCH            = 70;
    int BLUETOOTH_CONNECT_SUCCESS              = 71;
    int BLUETOOTH_DISCONNECT_SUCCESS           = 72;
    int BLUETOOTH_PWD_SUCCESS                  = 73;
    int BLUETOOTH_PWD_FAIL                     = 74;
    /**
     * modifyWifiPwdID.sendMsgToDisconnect sends this with an empty extra string just before it
     * sends a new SSID or password packet.
     */
    int MODIFY_SSID_DISCONNECT                 = 75;
    int TEST_WORK_MODE                         = 76;
    int TEST_LEFT_RIGHT                        = 77;
    int TEST_TRUCK_MODE                        = 78;
    int NEED_SEND_DATA                         = 79;
    int AOP_POINT_BACKGROUND                   = 80;
    int AOP_RANGE_THRESHOLD                    = 81;
    int AOP_DOPPLER_THRESHOLD                  = 82;
    /**
     * The hex in these two names is not their value: Debug_0x76 is 83 and Debug_0x14 is 84.
     */
    int Debug_0x76                             = 83;
    int Debug_0x14                             = 84;
    int ShowStudyProgress                      = 85;
    /**
     * Numbering jumps from 85 to 100, leaving 86 to 99 unused; this last group runs 100 to 104.
     */
    int skrl_baud_rate_485                     = 100;
    int skrl_amp_pha_set                       = 101;
    int skrl_amp_pha_read                      = 102;
    int GetRadarTypeByE1                       = 103;
    /**
     * This is the highest code, so a new one appended after it would be 105 unless a gap value is
     * taken.
     */
    int skrl_cfar_4cmd_para                    = 104;
}
