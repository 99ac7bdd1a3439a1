/*
 * Integer event type codes for the camera platform, declared as interface constants and grouped by
 * kind of event. Two shared collections are built from the constants. eventTypesList holds every
 * code in declaration order. eventTypesMap maps each code to its Chinese display name. Both are
 * built when the interface is initialised, through anonymous subclasses whose instance
 * initialisers make the add/put calls.
 */
package com.torvotix.hikcamera.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description 海康事件类型码及其名称
 */

public interface CameraEventCode {

    // 基础事件
    // 1.视频类
    int VideoLoss = 0x00020101;
    int VideoOcclusion = 0x00020102;
    int MotionDetection = 0x00020103;
    /**
     * These two video codes sit numerically among the behaviour-analysis codes. Lookups go by
     * value only, so which group a constant is written under has no effect.
     */
    int SceneChange = 0x0002021C;
    int VirtualFocus = 0x0002021D;
    // 3.报警类
    int AlarmInput = 0x00090001;
    // 4.可视域事件
    int VisualFieldEvent = 0x0002FF03;
    // 5.GPS采集
    int GpsCollection = 0x000D0001;


    // 智能事件
    // 1.越界侦测
    int RegionalInvasion = 0x00020204;
    int CrossBorderDetection = 0x00020201;
    // 2.区域侦测
    int EnterArea = 0x00020202;
    int LeavingArea = 0x00020203;
    int WanderingDetection = 0x00020206;
    int PeopleGathering = 0x00020209;
    int FastMoving = 0x00020208;
    int ParkingDetection = 0x00020207;
    int ItemLeft = 0x0002020A;
    int ItemPicking = 0x0002020B;


    // 人员密集检测
    int AbnormalNumberOfPeople = 0x00020250;
    int AbnormalSpacing = 0x00020251;

    // 人员行为分析
    // 1. 剧烈运动
    int StrenuousExercise = 0x0002020c;
    // 2. 人员脱岗
    int LeavingPost = 0x00020213;
    int FallToTheGround = 0x00020215;
    /**
     * Hex digit case does not change a value, so 0x0002020d and 0x0002020A are read the same way.
     * For example, 0x0002020d is 2*65536 + 2*256 + 13 = 131597.
     */
    int Climbing = 0x0002020d;
    int KeyPersonnelGetUp = 0x0002021a;
    int OvertimeUsingTheToilet = 0x00020218;
    int PersonnelStand = 0x00020252;
    int Meditation = 0x00020253;
    int StayInWindbreak = 0x00020219;
    int GetUp = 0x0002020e;
    int PeopleNearAtm = 0x0002020f;
    int OperationTimeout = 0x00020210;
    int StickerStrip = 0x00020211;
    int InstallCardReader = 0x00020212;
    int Trailing = 0x00020214;
    int AbruptSoundIntensity = 0x00020216;
    int PolylineClimbing = 0x00020217;

    int BrokenLineWarningSurface = 0x0002021b;

    // 火点/温度/船只
    // 1.温度报警
    int TemperatureDifferenceAlarm = 0x0002F006;
    int TemperatureAlarm = 0x0002F005;
    // 2.船只检测
    int ShipInspection = 0x0002F004;
    // 3.火点温度
    int FireDetection = 0x0002F003;
    // 4.烟火检测
    int FireworksDetection = 0x0002F002;
    int SmokeDetection = 0x0002F001;

    /**
     * This is the only code whose upper 16 bits are not 0x0002, 0x0009 or 0x000D.
     */
    int VideoNetworkManagementMonitoringPointOffline = 0x35001001;


    /**
     * Interface fields are implicitly public static final, so the reference cannot be reassigned,
     * but the ArrayList itself stays mutable for every caller. It holds all 45 codes, each once.
     * Because the list holds boxed Integers, contains(131329) finds VideoLoss, but remove(int)
     * removes by index, not by code.
     */
    public static List<Integer> eventTypesList = new ArrayList<Integer>() {
        {
            add(VideoLoss);
            add(VideoOcclusion);
            add(MotionDetection);
            add(SceneChange);
            add(VirtualFocus);
            add(AlarmInput);
            add(VisualFieldEvent);
            add(GpsCollection);
            add(RegionalInvasion);
            add(CrossBorderDetection);
            add(EnterArea);
            add(LeavingArea);
            add(WanderingDetection);
            add(PeopleGathering);
            add(FastMoving);
            add(ParkingDetection);
            add(ItemLeft);
            add(ItemPicking);
            add(AbnormalNumberOfPeople);
            add(AbnormalSpacing);
            add(StrenuousExercise);
            add(LeavingPost);
            add(FallToTheGround);
            add(Climbing);
            add(KeyPersonnelGetUp);
            add(OvertimeUsingTheToilet);
            add(PersonnelStand);
            add(Meditation);
            add(StayInWindbreak);
            add(GetUp);
            add(PeopleNearAtm);
            add(OperationTimeout);
            add(StickerStrip);
            add(InstallCardReader);
            add(Trailing);
            add(AbruptSoundIntensity);
            add(PolylineClimbing);
            add(BrokenLineWarningSurface);
            add(TemperatureDifferenceAlarm);
            add(TemperatureAlarm);
            add(ShipInspection);
            add(FireDetection);
            add(FireworksDetection);
            add(SmokeDetection);
            add(VideoNetworkManagementMonitoringPointOffline);
        }
    };


    /**
     * Keyed by the same 45 codes as eventTypesList, so get returns null for any code not declared
     * above. HashMap iteration order is not insertion order, so use eventTypesList when the
     * declared order matters.
     */
    public static Map<Integer, String> eventTypesMap = new HashMap<Integer, String>() {
        {
            put(VideoLoss, "视频丢失");  // 0x00020101
            put(VideoOcclusion, "视频遮挡");  // 0x00020102
            put(MotionDetection, "移动侦测");  // 0x00020103
            put(SceneChange, "场景变更");  // 0x0002021C
            put(VirtualFocus, "虚焦");  // 0x0002021D
            put(AlarmInput, "报警输入");  // 0x00090001
            put(VisualFieldEvent, "可视域事件");  // 0x0002FF03
            put(GpsCollection, "GPS采集");  // 0x000D0001
            put(RegionalInvasion, "区域入侵");  // 0x00020204
            put(CrossBorderDetection, "越界侦测");  // 0x00020201
            put(EnterArea, "进入区域");  // 0x00020202
            put(LeavingArea, "离开区域");  // 0x00020203
            put(WanderingDetection, "徘徊侦测");  // 0x00020206
            put(PeopleGathering, "人员聚集");  // 0x00020209
            put(FastMoving, "快速移动");  // 0x00020208
            put(ParkingDetection, "停车侦测");  // 0x00020207
            put(ItemLeft, "物品遗留");  // 0x0002020A
            put(ItemPicking, "物品拿取");  // 0x0002020B
            put(AbnormalNumberOfPeople, "人数异常");  // 0x00020250
            put(AbnormalSpacing, "间距异常");  // 0x00020251
            put(StrenuousExercise, "剧烈运动");  // 0x0002020c
            put(LeavingPost, "离岗");  // 0x00020213
            put(FallToTheGround, "倒地");  // 0x00020215
            put(Climbing, "攀高");  // 0x0002020d
            put(KeyPersonnelGetUp, "重点人员起身");  // 0x0002021a
            put(OvertimeUsingTheToilet, "如厕超时");  // 0x00020218
            put(PersonnelStand, "人员站立");  // 0x00020252
            put(Meditation, "静坐");  // 0x00020253
            put(StayInWindbreak, "防风场滞留");  // 0x00020219
            put(GetUp, "起身");  // 0x0002020e
            put(PeopleNearAtm, "人靠近ATM");  // 0x0002020f
            put(OperationTimeout, "操作超时");  // 0x00020210
            put(StickerStrip, "贴纸条");  // 0x00020211
            put(InstallCardReader, "安装读卡器");  // 0x00020212
            put(Trailing, "尾随");  // 0x00020214
            put(AbruptSoundIntensity, "声强突变");  // 0x00020216
            put(PolylineClimbing, "折线攀高");  // 0x00020217
            put(BrokenLineWarningSurface, "折线警戒面");  // 0x0002021b
            put(TemperatureDifferenceAlarm, "温差报警");  // 0x0002F006
            put(TemperatureAlarm, "温度报警");  // 0x0002F005
            put(ShipInspection, "船只检测");  // 0x0002F004
            // The last four entries carry no hex note, but each key still comes from its constant.
            // For example, FireDetection maps to 0x0002F003.
            put(FireDetection, "火点检测");
            put(FireworksDetection, "烟火检测");
            put(SmokeDetection, "烟雾检测");
            // The list and the map currently hold the same set of codes. Adding a constant to only
            // one of them makes the two disagree.
            put(VideoNetworkManagementMonitoringPointOffline, "监控点离线");
        }
    };
}
