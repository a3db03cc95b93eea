package com.evrerel.ercs.plugincenterplat.plugincenter;

/**
 * Plug-in update management; FileSender logs its download addresses under this class's name.
 */
public class UpdateManager {
}
