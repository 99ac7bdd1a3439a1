/*
 * Groups a device's tags, commands and settings; Lombok adds accessors plus empty and all-field
 * constructors.
 */
package com.torvotix.hikcamera.models;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeviceConfig {

    private  List<Tag> tags;
    private  List<Command> commands;
    private Settings settings;
}
