/*
 * Registers and runs two NeoForge game tests for the satellite dish. The static block calls test
 * for each one, which records its timeout in TESTS and files its body in the FUNCTIONS deferred
 * register under the same name. install attaches that register to the mod bus and listens for
 * RegisterGameTestsEvent. When the event fires, register builds one test instance per TESTS entry,
 * pointing at the function key of the same name. Nothing is registered unless install is called.
 */
package com.melnevex.tech.outernet;

import com.melnevex.tech.computer.ComputerContent;
import com.melnevex.tech.computer.DiskFilesystem;
import com.melnevex.tech.computer.TerminalBlock;
import com.melnevex.tech.computer.TerminalBlockEntity;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.computer.host.HostedTerminal;
import com.melnevex.tech.computer.host.KernelRegistry;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.outernet.web.ImageShrinker;
import com.melnevex.tech.outernet.web.Page;
import com.melnevex.tech.outernet.web.PageDecoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The satellite dish's in-game tests.
 *
 * <p>The first runs the page decoder and the image shrinker in the real game.
 *
 * <p>The second is the dish's place in the computer: a Terminal beside it, a
 * program on the Terminal's disk, and the request a player's program makes
 * through the device model. The dish itself has no power, so it reports
 * itself offline and refuses the fetch.
 */
public final class DishGameTests {
    /**
     * Every test uses this structure as its template.
     */
    private static final Identifier BENCH = id("water_control_bench");
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_tech");

    /** Test name -> timeout in ticks. */
    private static final Map<String, Integer> TESTS = new LinkedHashMap<>();
    static {
        // The decode test does no waiting, so 20 ticks is enough. The terminal test must wait for
        // a boot and a program run, so it gets 600.
        test("dish_decodes_in_game", 20, DishGameTests::decodesInGame);
        test("dish_reports_to_a_terminal", 600, DishGameTests::reportsToATerminal);
    }

    private DishGameTests() {
    }

    /**
     * The name is used twice, as the TESTS key and as the function's registry path. register
     * relies on the two matching to link each test to its body.
     */
    private static void test(String name, int timeoutTicks, Consumer<GameTestHelper> body) {
        TESTS.put(name, timeoutTicks);
        FUNCTIONS.register(name, () -> body);
    }

    /** Registers the test functions and the test registration listener on the mod bus. */
    static void install(IEventBus modBus) {
        // Attaching the deferred register puts the functions into the TEST_FUNCTION registry,
        // which register's resource keys refer to.
        FUNCTIONS.register(modBus);
        modBus.addListener(DishGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        // One environment, built from an empty AllOf, is shared by both tests; it combines no
        // environment definitions.
        Holder<TestEnvironmentDefinition<?>> environment =
                event.registerEnvironment(id("outernet"),
                        new TestEnvironmentDefinition.AllOf());
        // TESTS is a LinkedHashMap, so tests register in the order the static block added them.
        // Each gets the BENCH structure, its own timeout, zero setup ticks, required status and no
        // rotation.
        TESTS.forEach((name, timeout) ->
                event.registerTest(id(name), new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new TestData(environment, BENCH, timeout, 0,
                                true, Rotation.NONE))));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_tech", path);
    }

    /** The page decoder and the image shrinker, running in the game. */
    private static void decodesInGame(GameTestHelper helper) {
        // The base URL is what the page's relative link is resolved against.
        Page page = PageDecoder.html(
                "<html><head><title>Café goats</title></head><body>"
                        + "<h1>Goats</h1>"
                        + "<p>They <b>climb</b> <a href='/cliffs'>cliffs</a>.</p>"
                        + "<script>no()</script></body></html>",
                "https://example.com/a/");
        // The test expects the accented letter in the title to be folded to plain ASCII.
        helper.assertTrue(page.title().equals("Cafe goats"),
                "the title did not fold to ASCII: " + page.title());
        // The h1 and the p make the two expected blocks. The script element must yield no block
        // for the count to be exactly two.
        helper.assertTrue(page.blocks().size() == 2
                        && page.blocks().getFirst() instanceof Page.Heading,
                "blocks: " + page.blocks());
        helper.assertTrue(page.links().size() == 1
                        && page.links().getFirst().href().equals("https://example.com/cliffs"),
                "links: " + page.links());

        // A real picture through the real shrinker.
        try {
            BufferedImage img = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
            // Red ramps across the width: x=0 gives 0 and x=199 gives 199*255/199 = 255. Green is
            // 0, blue is fixed at 0x40 and alpha is opaque, so the image has many distinct colours
            // for the shrinker to reduce.
            for (int x = 0; x < 200; x++) for (int y = 0; y < 100; y++)
                img.setRGB(x, y, 0xFF000000 | ((x * 255 / 199) << 16) | 0x40);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);

            // Fitting 200 by 100 into a 96 by 96 box keeps the 2:1 shape, giving 96 by 48, which
            // is 4608 pixels, with a palette of at most 16 colours.
            ImageShrinker.Pixels p = ImageShrinker.shrink(png.toByteArray(), 96, 96);
            helper.assertTrue(p.w() == 96 && p.h() == 48
                            && p.pixels().length() == 96 * 48
                            && p.palette().size() <= 16,
                    "picture: " + p.w() + "x" + p.h());
        } catch (IOException e) {
            // Covers a failure either to encode the PNG or to decode it in the shrinker.
            helper.fail("the picture did not decode: " + e.getMessage());
        }
        // A failed assertTrue throws out of the method, so this is reached only when every check
        // has passed.
        helper.succeed();
    }

    /**
     * The dish as a <em>machine</em>: a program on a powered Terminal asks the
     * unpowered dish for its status and for a fetch, through the device model,
     * and both answers say the dish has no power.
     */
    private static void reportsToATerminal(GameTestHelper helper) {
        // A 9 by 9 stone floor at y=0 gives the two blocks something to stand on.
        for (int x = 0; x < 9; x++) for (int z = 0; z < 9; z++)
            helper.setBlock(x, 0, z, Blocks.STONE);

        BlockPos terminalAt = new BlockPos(3, 1, 4);
        // Placing the dish at x+1 puts its west face against the Terminal, which is the face the
        // capability lookup below asks for.
        BlockPos dishAt = new BlockPos(4, 1, 4);        // east of the Terminal
        helper.setBlock(terminalAt, ComputerContent.TERMINAL.get().defaultBlockState()
                .setValue(TerminalBlock.FACING, Direction.NORTH));
        helper.setBlock(dishAt, OuternetContent.INTERNET_DISH.get().defaultBlockState());

        HostedTerminal h = ((TerminalBlockEntity)
                helper.getBlockEntity(terminalAt, TerminalBlockEntity.class)).host();
        // Only the Terminal is charged, with 48,000 millijoules. The dish gets no energy, which is
        // what the expected answer relies on.
        h.energy().setStoredMillijoules(48_000L);
        // The disk is installed before the sequence starts, so it is in place when the kernel
        // boots.
        h.machine().setInternal(new DiskFilesystem(8_000)
                .write("/etc/setup.done", "skipped\n").fs());

        // The dish answers over the bus, like any device, and it is on the West face.
        Device device = helper.getLevel().getCapability(DeviceCapabilities.DEVICE,
                helper.absolutePos(dishAt), Direction.WEST);
        // The capability lookup needs absolute coordinates, hence absolutePos. The kind "internet"
        // is the same string the program passes to dev.find.
        helper.assertTrue(device != null && device.info().kind().equals("internet"),
                "the dish is not a device on its west face");

        // The steps run across ticks. The first waits for boot, the second writes and starts the
        // program, the third polls for its output file and the last compares the result.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        KernelRegistry.joined(h)
                                && h.kernel().state() == Kernel.State.RUNNING,
                        "the Terminal has not booted"))
                .thenExecute(() -> {
                    // The program writes three fields joined by "|": the status's online flag, its
                    // reason, and either "fetched" or the text of the error the fetch threw. If
                    // dev.find returns null, it writes "not listed" instead, which fails the final
                    // comparison.
                    h.kernel().vfs().write("/dish.volt",
                            """
                            let d = dev.find("internet")
                            if d == null { fs.write("/dish.txt", "not listed") } else {
                              let s = dev.call(d, "status")
                              let refused = "fetched"
                              try { dev.call(d, "fetch", "https://example.com/") } catch e { refused = str(e) }
                              fs.write("/dish.txt", str(s.online) + "|" + s.reason + "|" + refused)
                            }
                            """);
                    // The program is started with no arguments and is not awaited here, so the
                    // next step polls until /dish.txt appears.
                    h.kernel().launch("/dish.volt", List.of());
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        h.kernel().vfs().exists("/dish.txt"),
                        "the program has not answered; log: " + h.kernel().log()))
                .thenExecute(() -> {
                    // Passing requires the dish to report itself offline and to refuse the fetch
                    // with that same reason.
                    String got = h.kernel().vfs().read("/dish.txt");
                    helper.assertTrue(got.equals(
                                    "false|offline: no power|offline: no power"),
                            "the dish said " + got);
                })
                .thenSucceed();
    }
}
