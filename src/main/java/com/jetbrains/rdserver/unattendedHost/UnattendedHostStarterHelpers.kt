package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import java.net.Inet4Address
import java.net.NetworkInterface
import org.apache.commons.cli.HelpFormatter
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options

/** A value with the note to show when it was not given but detected. */
data class OptionWithError(val value: String, val error: String? = null)

/** The common listen options, help, the SSH details of the join links and forceConnect. */
fun buildNoLobbyStarterCliOptions(): Options = UnattendedStarterUtil.buildCommonRemoteModeCliOptions().apply {
  addOption(Option.builder().longOpt("help").desc("Print this help").build())
  addOption(Option.builder().longOpt("sshLinkHost").desc("SSH host for the join links").hasArg().argName("host").build())
  addOption(Option.builder().longOpt("sshLinkUser").desc("SSH user for the join links").hasArg().argName("user").build())
  addOption(Option.builder().longOpt("sshLinkPort").desc("SSH port for the join links").hasArg().argName("port").build())
  addOption(Option.builder().longOpt("forceConnect").desc("Wait for a client instead of opening the project").build())
}

/** Prints [message] and the usage; the result is an error. */
fun printHelpAndExitWithError(message: String, options: Options): CliResult {
  println(message)
  HelpFormatter().printHelp("remoteDevHost [options] [<project path> [<project link>]]", options)
  return CliResult(1, message)
}

fun prettyPrintLinks(tcpLink: String, httpUrl: String?, gatewayUrl: String?, notes: List<String>) {
  val lines = buildList {
    add("Join link: $tcpLink")
    httpUrl?.let { add("HTTP link: $it") }
    gatewayUrl?.let { add("Gateway link: $it") }
    addAll(notes)
  }
  val border = "*".repeat(lines.maxOf { it.length } + 4)
  println(border)
  lines.forEach { println("* $it") }
  println(border)
}

/** The first non-loopback IPv4 address of this machine. */
fun getSshHostAddress(): String =
  NetworkInterface.networkInterfaces().toList().filter { it.isUp && !it.isLoopback }
    .flatMap { it.inetAddresses.toList() }.firstOrNull { it is Inet4Address }?.hostAddress
  ?: throw IllegalStateException("no non-loopback network address")

fun getUserName(): String = System.getProperty("user.name")?.takeIf { it.isNotBlank() }
                            ?: throw IllegalStateException("user.name is not set")
