package cn.talnezo.sdk;

import java.util.List;

///
/// 驱动交互接口, 包含启动, 重启, 执行指令, 停止方法
///
public interface DriverInf {
    /**
     * 驱动接口启动程序
     *
     * @param app
     * @param models  需要创建的数据模型
     * @throws Exception
     */
    void start(App app, List<?> models) throws Exception;

    /**
     * 驱动重载配置, 在配置修改后, 重载配置列表
     *
     * @param app
     * @param models 需要创建的数据模型
     * @throws Exception
     */
    void reload(App app, List<?> models) throws Exception;

    /**
     * 执行指令, 根据云端发送的信号推送对应指令到设备
     *
     * @param app
     * @param nodeId  控制的nodeId
     * @param command 指令数据
     * @throws Exception
     */
    void run(App app, String nodeId, Object command) throws Exception;

    /**
     * 执行测试接口
     *
     * @param app
     * @param data
     * @throws Exception
     */
    Object debug(App app, Object data) throws Exception;


    /**
     * 获取本地控件配置表
     *
     * @param app
     * @return 配置模板表
     * @throws Exception
     */
    String schema(App app) throws Exception;

    /**
     * 停止服务
     *
     * @param app
     */
    void stop(App app);
}
