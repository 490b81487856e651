/*
 * Validates JSON payloads from outside market, holder, news and regulatory-filing sources, and
 * builds directory profiles from an embedded bilingual catalog. Each source entry point first
 * wraps the response in Envelope, which checks the shared status, source, timestamp and items
 * fields. It then compares context fields against the identity the caller expects and walks every
 * item with the strict text, optional, integer, number, decimal and time helpers. Any mismatch
 * throws JSONException instead of returning partial data. profiles merges catalog entries with
 * published or withdrawn content overlays, and State parses saved detail-screen state for
 * restoration.
 */
package com.evrilio.preview;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods, nested model types and a constant catalog, so nothing is shared
 * between calls except the immutable CATALOG strings.
 */
final class NativeDiscoveryDetailData {
	/**
	 * Each element is one serialized JSON object with id, kind (institution, fund or profile),
	 * zh/en maps for title, summary, description and category, and arrays of tags, label/value
	 * facts, links and sourceUrls. profiles re-parses each string on every call, so changing an
	 * entry means editing valid escaped JSON here; Profile reads id, kind and reviewedAt as text
	 * and throws if any is missing.
	 */
	private static final String[] CATALOG = new String[] {
			"{\"id\":\"a16z-frontier\",\"kind\":\"institution\",\"title\":{\"zh\":\"a16z Frontier\",\"en\":\"a16z Frontier\"},\"summary\":{\"zh\":\"由 a16z Crypto 更名，投资前沿技术\",\"en\":\"Formerly a16z Crypto, investing in frontier technology\"},\"description\":{\"zh\":\"a16z Crypto 已更名为 a16z Frontier，投资范围从加密领域扩展至其他前沿技术，同时继续投资 crypto 相关项目。官网提供团队、投资组合与研究内容，适合分别核对机构背景与公开投资记录。\",\"en\":\"a16z Crypto has become a16z Frontier, expanding its scope to other frontier technologies while continuing crypto investing. The website publishes its team, portfolio and research, separating firm background from disclosed investments.\"},\"category\":{\"zh\":\"风险投资\",\"en\":\"Venture capital\"},\"tags\":[{\"zh\":\"Crypto\",\"en\":\"Crypto\"},{\"zh\":\"前沿技术\",\"en\":\"Frontier technology\"},{\"zh\":\"原 a16z Crypto\",\"en\":\"Formerly a16z Crypto\"}],\"facts\":[{\"label\":{\"zh\":\"当前名称\",\"en\":\"Current name\"},\"value\":{\"zh\":\"a16z Frontier\",\"en\":\"a16z Frontier\"}},{\"label\":{\"zh\":\"原名称\",\"en\":\"Former name\"},\"value\":{\"zh\":\"a16z Crypto\",\"en\":\"a16z Crypto\"}},{\"label\":{\"zh\":\"公开资料\",\"en\":\"Public resources\"},\"value\":{\"zh\":\"团队、投资组合与研究\",\"en\":\"Team, portfolio and research\"}}],\"links\":[{\"label\":{\"zh\":\"机构官网\",\"en\":\"Firm website\"},\"url\":\"https://a16zfrontier.com/\"},{\"label\":{\"zh\":\"公开投资组合\",\"en\":\"Disclosed portfolio\"},\"url\":\"https://a16zfrontier.com/portfolio/\"}],\"reviewedAt\":\"2026-11-04\",\"sourceUrls\":[\"https://a16zfrontier.com/\",\"https://a16zfrontier.com/portfolio/\"]}",
			"{\"id\":\"paradigm\",\"kind\":\"institution\",\"title\":{\"zh\":\"Paradigm\",\"en\":\"Paradigm\"},\"summary\":{\"zh\":\"投资与研究并行的前沿技术机构\",\"en\":\"Frontier technology investing and research\"},\"description\":{\"zh\":\"Paradigm 的公开定位包括 crypto、AI、机器人及其他前沿技术的早期投资和建设。官网分别列出投资、研究、开源和团队资料；公开投资组合不能作为当前资产持仓表。\",\"en\":\"Paradigm’s public focus includes building and early-stage investing in crypto, AI, robotics and other frontier technologies. It separates investments, research, open source and team information; its disclosed portfolio is not a live holdings statement.\"},\"category\":{\"zh\":\"投资与研究\",\"en\":\"Investing and research\"},\"tags\":[{\"zh\":\"Crypto\",\"en\":\"Crypto\"},{\"zh\":\"研究\",\"en\":\"Research\"},{\"zh\":\"开源\",\"en\":\"Open source\"}],\"facts\":[{\"label\":{\"zh\":\"机构类型\",\"en\":\"Firm type\"},\"value\":{\"zh\":\"投资与研究机构\",\"en\":\"Investment and research firm\"}},{\"label\":{\"zh\":\"方向\",\"en\":\"Focus\"},\"value\":{\"zh\":\"Crypto、AI、机器人及前沿技术\",\"en\":\"Crypto, AI, robotics and frontier technologies\"}},{\"label\":{\"zh\":\"公开资料\",\"en\":\"Public resources\"},\"value\":{\"zh\":\"投资、研究与开源项目\",\"en\":\"Investments, research and open-source projects\"}}],\"links\":[{\"label\":{\"zh\":\"机构官网\",\"en\":\"Firm website\"},\"url\":\"https://www.paradigm.xyz/\"},{\"label\":{\"zh\":\"公开投资组合\",\"en\":\"Disclosed investments\"},\"url\":\"https://www.paradigm.xyz/investments\"}],\"reviewedAt\":\"2026-11-04\",\"sourceUrls\":[\"https://www.paradigm.xyz/\",\"https://www.paradigm.xyz/investments\"]}",
			"{\"id\":\"pantera-capital\",\"kind\":\"institution\",\"title\":{\"zh\":\"Pantera Capital\",\"en\":\"Pantera Capital\"},\"summary\":{\"zh\":\"区块链企业与数字资产投资机构\",\"en\":\"Blockchain-company and digital-asset investment firm\"},\"description\":{\"zh\":\"Pantera Capital 的公开投资类型包括风险股权、早期代币和流动性代币。其官网按项目列出投资组合及业务类别，可用于了解机构公开披露的投资方向，不代表当前仓位或收益。\",\"en\":\"Pantera Capital publicly describes venture equity, early-stage token and liquid-token strategies. Its portfolio organizes projects by business category, showing disclosed investment interests rather than current positions or returns.\"},\"category\":{\"zh\":\"数字资产投资\",\"en\":\"Digital-asset investing\"},\"tags\":[{\"zh\":\"风险股权\",\"en\":\"Venture equity\"},{\"zh\":\"代币\",\"en\":\"Tokens\"},{\"zh\":\"区块链\",\"en\":\"Blockchain\"}],\"facts\":[{\"label\":{\"zh\":\"机构类型\",\"en\":\"Firm type\"},\"value\":{\"zh\":\"区块链与数字资产投资机构\",\"en\":\"Blockchain and digital-asset investment firm\"}},{\"label\":{\"zh\":\"公开策略\",\"en\":\"Disclosed strategies\"},\"value\":{\"zh\":\"风险股权、早期代币与流动性代币\",\"en\":\"Venture equity, early-stage and liquid tokens\"}},{\"label\":{\"zh\":\"组合维度\",\"en\":\"Portfolio categories\"},\"value\":{\"zh\":\"基础设施、金融、DeFi 与应用\",\"en\":\"Infrastructure, finance, DeFi and applications\"}}],\"links\":[{\"label\":{\"zh\":\"机构官网\",\"en\":\"Firm website\"},\"url\":\"https://panteracapital.com/\"},{\"label\":{\"zh\":\"公开投资组合\",\"en\":\"Disclosed portfolio\"},\"url\":\"https://panteracapital.com/portfolio/\"}],\"reviewedAt\":\"2026-11-04\",\"sourceUrls\":[\"https://panteracapital.com/\",\"https://panteracapital.com/portfolio/\"]}",
			"{\"id\":\"dragonfly\",\"kind\":\"institution\",\"title\":{\"zh\":\"Dragonfly\",\"en\":\"Dragonfly\"},\"summary\":{\"zh\":\"面向全球市场的加密投资机构\",\"en\":\"Crypto investment firm with a global focus\"},\"description\":{\"zh\":\"Dragonfly 支持研究者与创业团队，关注货币和市场基础设施相关创新。官网提供团队、文章与公开投资组合，原 dragonfly.xyz 入口已迁移至 dragonfly.com。\",\"en\":\"Dragonfly backs researchers and founders working on money and market infrastructure. Its website publishes team information, writing and a disclosed portfolio; the former dragonfly.xyz entry now redirects to dragonfly.com.\"},\"category\":{\"zh\":\"风险投资\",\"en\":\"Venture capital\"},\"tags\":[{\"zh\":\"全球\",\"en\":\"Global\"},{\"zh\":\"Crypto\",\"en\":\"Crypto\"},{\"zh\":\"基础设施\",\"en\":\"Infrastructure\"}],\"facts\":[{\"label\":{\"zh\":\"机构类型\",\"en\":\"Firm type\"},\"value\":{\"zh\":\"全球投资机构\",\"en\":\"Global investment firm\"}},{\"label\":{\"zh\":\"关注方向\",\"en\":\"Focus\"},\"value\":{\"zh\":\"货币、市场与加密创新\",\"en\":\"Money, markets and crypto innovation\"}},{\"label\":{\"zh\":\"当前官网\",\"en\":\"Current website\"},\"value\":{\"zh\":\"dragonfly.com\",\"en\":\"dragonfly.com\"}}],\"links\":[{\"label\":{\"zh\":\"机构与公开组合\",\"en\":\"Firm and disclosed portfolio\"},\"url\":\"https://dragonfly.com/\"},{\"label\":{\"zh\":\"原官网入口\",\"en\":\"Former website entry\"},\"url\":\"https://www.dragonfly.xyz/\"}],\"reviewedAt\":\"2026-11-04\",\"sourceUrls\":[\"https://dragonfly.com/\",\"https://www.dragonfly.xyz/\"]}",
			"{\"id\":\"electric-capital\",\"kind\":\"institution\",\"title\":{\"zh\":\"Electric Capital\",\"en\":\"Electric Capital\"},\"summary\":{\"zh\":\"关注密码学与分布式系统的技术投资\",\"en\":\"Technology investing in cryptography and distributed systems\"},\"description\":{\"zh\":\"Electric Capital 以工程技术为背景，公开关注 AI、密码学与分布式系统等领域。官网展示投资组合和机构介绍，可用于了解其方向与公开支持的公司。\",\"en\":\"Electric Capital has an engineering-led background and publicly focuses on areas including AI, cryptography and distributed systems. Its website presents the firm and disclosed investments for researching its focus and supported companies.\"},\"category\":{\"zh\":\"技术风险投资\",\"en\":\"Technology venture capital\"},\"tags\":[{\"zh\":\"密码学\",\"en\":\"Cryptography\"},{\"zh\":\"分布式系统\",\"en\":\"Distributed systems\"},{\"zh\":\"工程\",\"en\":\"Engineering\"}],\"facts\":[{\"label\":{\"zh\":\"机构类型\",\"en\":\"Firm type\"},\"value\":{\"zh\":\"技术风险投资机构\",\"en\":\"Technology venture-capital firm\"}},{\"label\":{\"zh\":\"方向\",\"en\":\"Focus\"},\"value\":{\"zh\":\"AI、密码学与分布式系统\",\"en\":\"AI, cryptography and distributed systems\"}},{\"label\":{\"zh\":\"公开资料\",\"en\":\"Public resources\"},\"value\":{\"zh\":\"机构介绍与投资组合\",\"en\":\"Firm information and investments\"}}],\"links\":[{\"label\":{\"zh\":\"机构官网\",\"en\":\"Firm website\"},\"url\":\"https://www.electriccapital.com/\"},{\"label\":{\"zh\":\"公开投资组合\",\"en\":\"Disclosed investments\"},\"url\":\"https://www.electriccapital.com/investments/index.html\"}],\"reviewedAt\":\"2026-11-04\",\"sourceUrls\":[\"https://www.electriccapital.com/\",\"https://www.electriccapital.com/investments/index.html\"]}",
			"{\"id\":\"multicoin-capital\",\"kind\":\"institution\",\"title\":{\"zh\":\"Multicoin Capital\",\"en\":\"Multicoin Capital\"},\"summary\":{\"zh\":\"以研究论点驱动的加密投资机构\",\"en\":\"Thesis-driven crypto investment firm\"},\"description\":{\"zh\":\"Multicoin Capital 投资加密资产、代币和区块链公司，覆盖公开与私募市场。其机构介绍列出稳定币、DeFi、支付、DePIN 与应用等研究方向，并提供组合与文章入口。\",\"en\":\"Multicoin Capital invests in cryptoassets, tokens and blockchain companies across public and private markets. Its firm overview discusses stablecoins, DeFi, payments, DePIN and applications, alongside portfolio and writing resources.\"},\"category\":{\"zh\":\"数字资产投资\",\"en\":\"Digital-asset investing\"},\"tags\":[{\"zh\":\"研究论点\",\"en\":\"Investment theses\"},{\"zh\":\"DeFi\",\"en\":\"DeFi\"},{\"zh\":\"DePIN\",\"en\":\"DePIN\"}],\"facts\":[{\"label\":{\"zh\":\"投资对象\",\"en\":\"Investment subjects\"},\"value\":{\"zh\":\"加密资产、代币与区块链公司\",\"en\":\"Cryptoassets, tokens and blockchain companies\"}},{\"label\":{\"zh\":\"市场范围\",\"en\":\"Market scope\"},\"value\":{\"zh\":\"公开与私募市场\",\"en\":\"Public and private markets\"}},{\"label\":{\"zh\":\"公开资料\",\"en\":\"Public resources\"},\"value\":{\"zh\":\"机构介绍、组合与研究文章\",\"en\":\"Firm overview, portfolio and research writing\"}}],\"links\":[{\"label\":{\"zh\":\"机构介绍\",\"en\":\"Firm overview\"},\"url\":\"https://multicoin.capital/about/\"},{\"label\":{\"zh\":\"公开投资组合\",\"en\":\"Disclosed portfolio\"},\"url\":\"https://multicoin.capital/portfolio/\"}],\"reviewedAt\":\"2026-11-04\",\"sourceUrls\":[\"https://multicoin.capital/about/\",\"https://multicoin.capital/portfolio/\"]}",
			"{\"id\":\"grayscale-gbtc\",\"kind\":\"fund\",\"title\":{\"zh\":\"Grayscale Bitcoin Trust ETF\",\"en\":\"Grayscale Bitcoin Trust ETF\"},\"summary\":{\"zh\":\"GBTC · Grayscale 比特币产品\",\"en\":\"GBTC · Grayscale bitcoin product\"},\"description\":{\"zh\":\"GBTC 是 Grayscale Bitcoin Trust ETF 的交易代码，对应比特币单一资产产品。产品页提供目标、资产与披露文件；它与代码为 BTC 的 Mini Trust 是两个独立产品。\",\"en\":\"GBTC is the ticker for Grayscale Bitcoin Trust ETF, a single-asset bitcoin product. The issuer page provides its objective, asset information and disclosures. It is separate from the Bitcoin Mini Trust with ticker BTC.\"},\"category\":{\"zh\":\"比特币产品\",\"en\":\"Bitcoin product\"},\"tags\":[{\"zh\":\"GBTC\",\"en\":\"GBTC\"},{\"zh\":\"Bitcoin\",\"en\":\"Bitcoin\"},{\"zh\":\"单一资产\",\"en\":\"Single asset\"}],\"facts\":[{\"label\":{\"zh\":\"交易代码\",\"en\":\"Ticker\"},\"value\":{\"zh\":\"GBTC\",\"en\":\"GBTC\"}},{\"label\":{\"zh\":\"标的资产\",\"en\":\"Underlying asset\"},\"value\":{\"zh\":\"Bitcoin\",\"en\":\"Bitcoin\"}},{\"label\":{\"zh\":\"发行方\",\"en\":\"Issuer\"},\"value\":{\"zh\":\"Grayscale\",\"en\":\"Grayscale\"}},{\"label\":{\"zh\":\"产品身份\",\"en\":\"Product identity\"},\"value\":{\"zh\":\"Bitcoin Trust ETF\",\"en\":\"Bitcoin Trust ETF\"}}],\"links\":[{\"label\":{\"zh\":\"发行方产品与披露\",\"en\":\"Issuer product and disclosures\"},\"url\":\"https://etfs.grayscale.com/gbtc\"},{\"label\":{\"zh\":\"Grayscale 产品目录\",\"en\":\"Grayscale product directory\"},\"url\":\"https://www.grayscale.com/funds\"}],\"reviewedAt\":\"2026-11-04\",\"sourceUrls\":[\"https://etfs.grayscale.com/gbtc\",\"https://www.grayscale.com/funds\"]}",
			"{\"id\":\"grayscale-btc\",\"kind\":\"fund\",\"title\":{\"zh\":\"Grayscale Bitcoin Mini Trust ETF\",\"en\":\"Grayscale Bitcoin Mini Trust ETF\"},\"summary\":{\"zh\":\"BTC · 独立于 GBTC 的比特币 Mini 产品\",\"en\":\"BTC · Bitcoin Mini product, separate from GBTC\"},\"description\":{\"zh\":\"Grayscale Bitcoin Mini Trust ETF 的交易代码为 BTC，标的为比特币。核对交易代码有助于与 GBTC 区分；产品条款与最新披露可在发行方页面查看。\",\"en\":\"Grayscale Bitcoin Mini Trust ETF uses ticker BTC and has bitcoin as its underlying asset. Checking the ticker distinguishes it from GBTC; product terms and current disclosures are available on the issuer page.\"},\"category\":{\"zh\":\"比特币产品\",\"en\":\"Bitcoin product\"},\"tags\":[{\"zh\":\"BTC\",\"en\":\"BTC\"},{\"zh\":\"Bitcoin\",\"en\":\"Bitcoin\"},{\"zh\":\"Mini\",\"en\":\"Mini\"}],\"facts\":[{\"label\":{\"zh\":\"交易代码\",\"en\":\"Ticker\"},\"value\":{\"zh\":\"BTC\",\"en\":\"BTC\"}},{\"label\":{\"zh\":\"标的资产\",\"en\":\"Underlying asset\"},\"value\":{\"zh\":\"Bitcoin\",\"en\":\"Bitcoin\"}},{\"label\":{\"zh\":\"发行方\",\"en\":\"Issuer\"},\"value\":{\"zh\":\"Grayscale\",\"en\":\"Grayscale\"}},{\"label\":{\"zh\":\"产品身份\",\"en\":\"Product identity\"},\"value\":{\"zh\":\"Bitcoin Mini Trust ETF\",\"en\":\"Bitcoin Mini Trust ETF\"}}],\"links\":[{\"label\":{\"zh\":\"发行方产品与披露\",\"en\":\"Issuer product and disclosures\"},\"url\":\"https://etfs.grayscale.com/btc\"},{\"label\":{\"zh\":\"Grayscale 产品目录\",\"en\":\"Grayscale product directory\"},\"url\":\"https://www.grayscale.com/funds\"}],\"reviewedAt\":\"2026-11-04\",\"sourceUrls\":[\"https://etfs.grayscale.com/btc\",\"https://www.grayscale.com/funds\"]}",
			"{\"id\":\"grayscale-ethe\",\"kind\":\"fund\",\"title\":{\"zh\":\"Grayscale Ethereum Staking ETF\",\"en\":\"Grayscale Ethereum Staking ETF\"},\"summary\":{\"zh\":\"ETHE · Grayscale 以太坊产品\",\"en\":\"ETHE · Grayscale ethereum product\"},\"description\":{\"zh\":\"ETHE 当前官方名称为 Grayscale Ethereum Staking ETF，属于以太坊单一资产产品。它与代码为 ETH 的 Staking Mini ETF 分开披露，不能混用产品资料或净值。\",\"en\":\"ETHE is currently named Grayscale Ethereum Staking ETF, a single-asset ethereum product. It has separate disclosures from the Staking Mini ETF with ticker ETH; their product information and NAV figures should not be combined.\"},\"category\":{\"zh\":\"以太坊产品\",\"en\":\"Ethereum product\"},\"tags\":[{\"zh\":\"ETHE\",\"en\":\"ETHE\"},{\"zh\":\"Ethereum\",\"en\":\"Ethereum\"},{\"zh\":\"Staking\",\"en\":\"Staking\"}],\"facts\":[{\"label\":{\"zh\":\"交易代码\",\"en\":\"Ticker\"},\"value\":{\"zh\":\"ETHE\",\"en\":\"ETHE\"}},{\"label\":{\"zh\":\"标的资产\",\"en\":\"Underlying asset\"},\"value\":{\"zh\":\"以太币（ETH）\",\"en\":\"Ether (ETH)\"}},{\"label\":{\"zh\":\"发行方\",\"en\":\"Issuer\"},\"value\":{\"zh\":\"Grayscale\",\"en\":\"Grayscale\"}},{\"label\":{\"zh\":\"当前产品名\",\"en\":\"Current product name\"},\"value\":{\"zh\":\"Ethereum Staking ETF\",\"en\":\"Ethereum Staking ETF\"}}],\"links\":[{\"label\":{\"zh\":\"发行方产品与披露\",\"en\":\"Issuer product and disclosures\"},\"url\":\"https://etfs.grayscale.com/ethe\"},{\"label\":{\"zh\":\"Grayscale 产品目录\",\"en\":\"Grayscale product directory\"},\"url\":\"https://www.grayscale.com/funds\"}],\"reviewedAt\":\"2026-11-04\",\"sourceUrls\":[\"https://etfs.grayscale.com/ethe\",\"https://www.grayscale.com/funds\"]}",
			"{\"id\":\"grayscale-eth\",\"kind\":\"fund\",\"title\":{\"zh\":\"Grayscale Ethereum Staking Mini ETF\",\"en\":\"Grayscale Ethereum Staking Mini ETF\"},\"summary\":{\"zh\":\"ETH · 独立于 ETHE 的以太坊 Mini 产品\",\"en\":\"ETH · Ethereum Mini product, separate from ETHE\"},\"description\":{\"zh\":\"Grayscale Ethereum Staking Mini ETF 的交易代码为 ETH。它是与 ETHE 不同的独立产品；发行方页面提供产品目标、质押相关说明与披露，目录不代替实时资产数据。\",\"en\":\"Grayscale Ethereum Staking Mini ETF uses ticker ETH and is a separate product from ETHE. The issuer page provides its objective, staking information and disclosures; the directory does not substitute for current asset data.\"},\"category\":{\"zh\":\"以太坊产品\",\"en\":\"Ethereum product\"},\"tags\":[{\"zh\":\"ETH\",\"en\":\"ETH\"},{\"zh\":\"Ethereum\",\"en\":\"Ethereum\"},{\"zh\":\"Mini\",\"en\":\"Mini\"}],\"facts\":[{\"label\":{\"zh\":\"交易代码\",\"en\":\"Ticker\"},\"value\":{\"zh\":\"ETH\",\"en\":\"ETH\"}},{\"label\":{\"zh\":\"标的资产\",\"en\":\"Underlying asset\"},\"value\":{\"zh\":\"以太币（ETH）\",\"en\":\"Ether (ETH)\"}},{\"label\":{\"zh\":\"发行方\",\"en\":\"Issuer\"},\"value\":{\"zh\":\"Grayscale\",\"en\":\"Grayscale\"}},{\"label\":{\"zh\":\"当前产品名\",\"en\":\"Current product name\"},\"value\":{\"zh\":\"Ethereum Staking Mini ETF\",\"en\":\"Ethereum Staking Mini ETF\"}}],\"links\":[{\"label\":{\"zh\":\"发行方产品与披露\",\"en\":\"Issuer product and disclosures\"},\"url\":\"https://etfs.grayscale.com/eth\"},{\"label\":{\"zh\":\"Grayscale 产品目录\",\"en\":\"Grayscale product directory\"},\"url\":\"https://www.grayscale.com/funds\"}],\"reviewedAt\":\"2026-11-04\",\"sourceUrls\":[\"https://etfs.grayscale.com/eth\",\"https://www.grayscale.com/funds\"]}",
			"{\"id\":\"binance\",\"kind\":\"profile\",\"title\":{\"zh\":\"Binance 官方\",\"en\":\"Binance Official\"},\"summary\":{\"zh\":\"@binance · 机构官方账号\",\"en\":\"@binance · Official organization account\"},\"description\":{\"zh\":\"Binance 官方社区页直接关联 @binance 的 X 账号，并提供公告与多语言社区入口。可从官网核对账号归属，再查看原始平台动态；资料目录与 X 上的关注操作相互独立。\",\"en\":\"The Binance community page directly links its @binance X account and provides announcements and multilingual community resources. The website establishes the account link; directory bookmarks are separate from following an account on X.\"},\"category\":{\"zh\":\"机构官方\",\"en\":\"Official organization\"},\"tags\":[{\"zh\":\"Binance\",\"en\":\"Binance\"},{\"zh\":\"平台公告\",\"en\":\"Platform announcements\"},{\"zh\":\"社区\",\"en\":\"Community\"}],\"facts\":[{\"label\":{\"zh\":\"公开账号\",\"en\":\"Public account\"},\"value\":{\"zh\":\"@binance\",\"en\":\"@binance\"}},{\"label\":{\"zh\":\"账号类型\",\"en\":\"Account type\"},\"value\":{\"zh\":\"机构官方账号\",\"en\":\"Official organization account\"}},{\"label\":{\"zh\":\"归属依据\",\"en\":\"Account source\"},\"value\":{\"zh\":\"Binance 官网社区页\",\"en\":\"Binance community page\"}}],\"links\":[{\"label\":{\"zh\":\"在 X 查看官方账号\",\"en\":\"View official account on X\"},\"url\":\"https://x.com/binance\"},{\"label\":{\"zh\":\"官网社区与账号关联\",\"en\":\"Official community and account link\"},\"url\":\"https://www.binance.com/en/community\"},{\"label\":{\"zh\":\"Binance 官方验证入口\",\"en\":\"Binance official verification\"},\"url\":\"https://www.binance.com/en/official-verification\"}],\"reviewedAt\":\"2026-11-04\",\"sourceUrls\":[\"https://x.com/binance\",\"https://www.binance.com/en/community\",\"https://www.binance.com/en/official-verification\"]}",
			"{\"id\":\"chris-dixon\",\"kind\":\"profile\",\"title\":{\"zh\":\"Chris Dixon\",\"en\":\"Chris Dixon\"},\"summary\":{\"zh\":\"@cdixon · a16z Frontier 管理合伙人\",\"en\":\"@cdixon · Managing Partner at a16z Frontier\"},\"description\":{\"zh\":\"Chris Dixon 在 a16z Frontier 负责前沿技术投资，并撰写关于网络、创业和互联网所有权的文章。他的机构人物页与个人博客都关联了公开 X 账号，可分别查看本人档案与原始内容。\",\"en\":\"Chris Dixon leads frontier-technology investing at a16z Frontier and writes about networks, startups and internet ownership. His firm biography and personal blog link to his public X account, providing separate profile and original-content sources.\"},\"category\":{\"zh\":\"投资与创业\",\"en\":\"Investing and startups\"},\"tags\":[{\"zh\":\"Crypto\",\"en\":\"Crypto\"},{\"zh\":\"网络\",\"en\":\"Networks\"},{\"zh\":\"创业\",\"en\":\"Startups\"}],\"facts\":[{\"label\":{\"zh\":\"公开账号\",\"en\":\"Public account\"},\"value\":{\"zh\":\"@cdixon\",\"en\":\"@cdixon\"}},{\"label\":{\"zh\":\"机构\",\"en\":\"Organization\"},\"value\":{\"zh\":\"a16z Frontier\",\"en\":\"a16z Frontier\"}},{\"label\":{\"zh\":\"资料依据\",\"en\":\"Profile source\"},\"value\":{\"zh\":\"机构人物页与个人博客\",\"en\":\"Firm biography and personal blog\"}}],\"links\":[{\"label\":{\"zh\":\"在 X 查看公开账号\",\"en\":\"View public account on X\"},\"url\":\"https://x.com/cdixon\"},{\"label\":{\"zh\":\"机构人物档案\",\"en\":\"Firm biography\"},\"url\":\"https://a16zfrontier.com/team/chris-dixon/\"},{\"label\":{\"zh\":\"个人介绍\",\"en\":\"Personal biography\"},\"url\":\"https://cdixon.org/about/\"}],\"reviewedAt\":\"2026-11-04\",\"sourceUrls\":[\"https://x.com/cdixon\",\"https://a16zfrontier.com/team/chris-dixon/\",\"https://cdixon.org/about/\"]}",
			"{\"id\":\"haseeb-qureshi\",\"kind\":\"profile\",\"title\":{\"zh\":\"Haseeb Qureshi\",\"en\":\"Haseeb Qureshi\"},\"summary\":{\"zh\":\"@hosseeb · Dragonfly 管理合伙人\",\"en\":\"@hosseeb · Managing Partner at Dragonfly\"},\"description\":{\"zh\":\"Haseeb Qureshi 是 Dragonfly 管理合伙人，公开写作覆盖区块链、技术与创业。他的个人介绍说明了机构身份，并关联 @hosseeb 账号；博客与播客是另一组公开内容入口。\",\"en\":\"Haseeb Qureshi is a Managing Partner at Dragonfly and writes about blockchain, technology and startups. His personal biography identifies his firm role and links @hosseeb; his blog and podcast provide additional public material.\"},\"category\":{\"zh\":\"投资与研究\",\"en\":\"Investing and research\"},\"tags\":[{\"zh\":\"区块链\",\"en\":\"Blockchain\"},{\"zh\":\"创业\",\"en\":\"Startups\"},{\"zh\":\"研究\",\"en\":\"Research\"}],\"facts\":[{\"label\":{\"zh\":\"公开账号\",\"en\":\"Public account\"},\"value\":{\"zh\":\"@hosseeb\",\"en\":\"@hosseeb\"}},{\"label\":{\"zh\":\"机构\",\"en\":\"Organization\"},\"value\":{\"zh\":\"Dragonfly\",\"en\":\"Dragonfly\"}},{\"label\":{\"zh\":\"公开内容\",\"en\":\"Public content\"},\"value\":{\"zh\":\"个人博客与播客\",\"en\":\"Personal blog and podcast\"}}],\"links\":[{\"label\":{\"zh\":\"在 X 查看公开账号\",\"en\":\"View public account on X\"},\"url\":\"https://x.com/hosseeb\"},{\"label\":{\"zh\":\"个人档案与账号关联\",\"en\":\"Biography and account link\"},\"url\":\"https://haseebq.com/about/\"},{\"label\":{\"zh\":\"机构官网\",\"en\":\"Firm website\"},\"url\":\"https://dragonfly.com/\"}],\"reviewedAt\":\"2026-11-04\",\"sourceUrls\":[\"https://x.com/hosseeb\",\"https://haseebq.com/about/\",\"https://dragonfly.com/\"]}",
			"{\"id\":\"tushar-jain\",\"kind\":\"profile\",\"title\":{\"zh\":\"Tushar Jain\",\"en\":\"Tushar Jain\"},\"summary\":{\"zh\":\"@TusharJain_ · Multicoin 联合创始人\",\"en\":\"@TusharJain_ · Multicoin Co-Founder\"},\"description\":{\"zh\":\"Tushar Jain 是 Multicoin Capital 联合创始人与管理合伙人，公开介绍涉及组合构建、风险管理和交易。他关注去中心化金融与代币经济，机构文章通过作者链接关联其公开账号。\",\"en\":\"Tushar Jain is Co-Founder and Managing Partner at Multicoin Capital, with a public role spanning portfolio construction, risk management and trading. His stated interests include decentralized finance and token economics; firm articles link his public account.\"},\"category\":{\"zh\":\"投资与研究\",\"en\":\"Investing and research\"},\"tags\":[{\"zh\":\"DeFi\",\"en\":\"DeFi\"},{\"zh\":\"代币经济\",\"en\":\"Token economics\"},{\"zh\":\"市场\",\"en\":\"Markets\"}],\"facts\":[{\"label\":{\"zh\":\"公开账号\",\"en\":\"Public account\"},\"value\":{\"zh\":\"@TusharJain_\",\"en\":\"@TusharJain_\"}},{\"label\":{\"zh\":\"机构\",\"en\":\"Organization\"},\"value\":{\"zh\":\"Multicoin Capital\",\"en\":\"Multicoin Capital\"}},{\"label\":{\"zh\":\"职务\",\"en\":\"Role\"},\"value\":{\"zh\":\"联合创始人与管理合伙人\",\"en\":\"Co-Founder and Managing Partner\"}}],\"links\":[{\"label\":{\"zh\":\"在 X 查看公开账号\",\"en\":\"View public account on X\"},\"url\":\"https://x.com/TusharJain_\"},{\"label\":{\"zh\":\"机构人物介绍\",\"en\":\"Firm biography\"},\"url\":\"https://multicoin.capital/about/\"},{\"label\":{\"zh\":\"机构文章与作者链接\",\"en\":\"Firm writing and author links\"},\"url\":\"https://multicoin.capital/\"}],\"reviewedAt\":\"2026-11-04\",\"sourceUrls\":[\"https://x.com/TusharJain_\",\"https://multicoin.capital/about/\",\"https://multicoin.capital/\"]}",
			"{\"id\":\"shayon-sengupta\",\"kind\":\"profile\",\"title\":{\"zh\":\"Shayon Sengupta\",\"en\":\"Shayon Sengupta\"},\"summary\":{\"zh\":\"@shayonsengupta · Multicoin 普通合伙人\",\"en\":\"@shayonsengupta · General Partner at Multicoin\"},\"description\":{\"zh\":\"Shayon Sengupta 是 Multicoin Capital 普通合伙人与风险投资联席负责人。机构网站收录其关于链上信用、计算市场和加密应用的文章，并通过作者链接关联其公开账号。\",\"en\":\"Shayon Sengupta is a General Partner and Co-Head of Venture at Multicoin Capital. The firm publishes his writing on onchain credit, compute markets and crypto applications and links his public account from author credits.\"},\"category\":{\"zh\":\"投资与研究\",\"en\":\"Investing and research\"},\"tags\":[{\"zh\":\"链上金融\",\"en\":\"Onchain finance\"},{\"zh\":\"计算市场\",\"en\":\"Compute markets\"},{\"zh\":\"应用\",\"en\":\"Applications\"}],\"facts\":[{\"label\":{\"zh\":\"公开账号\",\"en\":\"Public account\"},\"value\":{\"zh\":\"@shayonsengupta\",\"en\":\"@shayonsengupta\"}},{\"label\":{\"zh\":\"机构\",\"en\":\"Organization\"},\"value\":{\"zh\":\"Multicoin Capital\",\"en\":\"Multicoin Capital\"}},{\"label\":{\"zh\":\"职务\",\"en\":\"Role\"},\"value\":{\"zh\":\"普通合伙人与风险投资联席负责人\",\"en\":\"General Partner and Co-Head of Venture\"}}],\"links\":[{\"label\":{\"zh\":\"在 X 查看公开账号\",\"en\":\"View public account on X\"},\"url\":\"https://x.com/shayonsengupta\"},{\"label\":{\"zh\":\"机构人物介绍\",\"en\":\"Firm biography\"},\"url\":\"https://multicoin.capital/about/\"},{\"label\":{\"zh\":\"机构文章与作者链接\",\"en\":\"Firm writing and author links\"},\"url\":\"https://multicoin.capital/\"}],\"reviewedAt\":\"2026-11-04\",\"sourceUrls\":[\"https://x.com/shayonsengupta\",\"https://multicoin.capital/about/\",\"https://multicoin.capital/\"]}",
			"{\"id\":\"matt-huang\",\"kind\":\"profile\",\"title\":{\"zh\":\"Matt Huang\",\"en\":\"Matt Huang\"},\"summary\":{\"zh\":\"@matthuang · Paradigm 联合创始人\",\"en\":\"@matthuang · Paradigm Co-Founder\"},\"description\":{\"zh\":\"Matt Huang 是 Paradigm 联合创始人与管理合伙人，机构人物页列出其研究与公开文章。公开档案还介绍了其支付网络相关工作，并直接关联本人 X 账号。\",\"en\":\"Matt Huang is Co-Founder and Managing Partner at Paradigm. His firm biography lists research and public writing, describes his payments-network work and directly links his X account.\"},\"category\":{\"zh\":\"投资与建设\",\"en\":\"Investing and building\"},\"tags\":[{\"zh\":\"Paradigm\",\"en\":\"Paradigm\"},{\"zh\":\"支付\",\"en\":\"Payments\"},{\"zh\":\"研究\",\"en\":\"Research\"}],\"facts\":[{\"label\":{\"zh\":\"公开账号\",\"en\":\"Public account\"},\"value\":{\"zh\":\"@matthuang\",\"en\":\"@matthuang\"}},{\"label\":{\"zh\":\"机构\",\"en\":\"Organization\"},\"value\":{\"zh\":\"Paradigm\",\"en\":\"Paradigm\"}},{\"label\":{\"zh\":\"职务\",\"en\":\"Role\"},\"value\":{\"zh\":\"联合创始人与管理合伙人\",\"en\":\"Co-Founder and Managing Partner\"}}],\"links\":[{\"label\":{\"zh\":\"在 X 查看公开账号\",\"en\":\"View public account on X\"},\"url\":\"https://x.com/matthuang\"},{\"label\":{\"zh\":\"人物档案与公开文章\",\"en\":\"Biography and public writing\"},\"url\":\"https://www.paradigm.xyz/team/matt-huang\"}],\"reviewedAt\":\"2026-11-04\",\"sourceUrls\":[\"https://x.com/matthuang\",\"https://www.paradigm.xyz/team/matt-huang\"]}",
			"{\"id\":\"dan-robinson\",\"kind\":\"profile\",\"title\":{\"zh\":\"Dan Robinson\",\"en\":\"Dan Robinson\"},\"summary\":{\"zh\":\"@danrobinson · Paradigm 研究合伙人\",\"en\":\"@danrobinson · Research-focused Partner at Paradigm\"},\"description\":{\"zh\":\"Dan Robinson 是 Paradigm 普通合伙人，工作重点为研究。其公开背景包括软件与协议研究、编程语言以及市场机制设计，机构人物页收录文章并关联其 X 账号。\",\"en\":\"Dan Robinson is a General Partner at Paradigm focused on research. His public background includes software and protocol research, programming languages and market-mechanism design; his firm biography collects writing and links his X account.\"},\"category\":{\"zh\":\"协议研究\",\"en\":\"Protocol research\"},\"tags\":[{\"zh\":\"协议\",\"en\":\"Protocols\"},{\"zh\":\"机制设计\",\"en\":\"Mechanism design\"},{\"zh\":\"研究\",\"en\":\"Research\"}],\"facts\":[{\"label\":{\"zh\":\"公开账号\",\"en\":\"Public account\"},\"value\":{\"zh\":\"@danrobinson\",\"en\":\"@danrobinson\"}},{\"label\":{\"zh\":\"机构\",\"en\":\"Organization\"},\"value\":{\"zh\":\"Paradigm\",\"en\":\"Paradigm\"}},{\"label\":{\"zh\":\"研究领域\",\"en\":\"Research areas\"},\"value\":{\"zh\":\"协议、编程语言与市场机制\",\"en\":\"Protocols, programming languages and market mechanisms\"}}],\"links\":[{\"label\":{\"zh\":\"在 X 查看公开账号\",\"en\":\"View public account on X\"},\"url\":\"https://x.com/danrobinson\"},{\"label\":{\"zh\":\"人物档案与研究文章\",\"en\":\"Biography and research writing\"},\"url\":\"https://www.paradigm.xyz/team/dan-robinson\"}],\"reviewedAt\":\"2026-11-04\",\"sourceUrls\":[\"https://x.com/danrobinson\",\"https://www.paradigm.xyz/team/dan-robinson\"]}",
			"{\"id\":\"vitalik-buterin\",\"kind\":\"profile\",\"title\":{\"zh\":\"Vitalik Buterin\",\"en\":\"Vitalik Buterin\"},\"summary\":{\"zh\":\"@VitalikButerin · Ethereum 联合创始人\",\"en\":\"@VitalikButerin · Ethereum Co-Founder\"},\"description\":{\"zh\":\"Vitalik Buterin 是 Ethereum 联合创始人，公开写作涉及区块链、密码学与经济学。其个人网站发布研究文章，并在文章中链接 @VitalikButerin 的公开讨论，可查看原文与关联账号。\",\"en\":\"Vitalik Buterin is an Ethereum co-founder whose public writing covers blockchains, cryptography and economics. His personal website publishes research and links public discussions by @VitalikButerin, providing original writing and an account reference.\"},\"category\":{\"zh\":\"协议研究\",\"en\":\"Protocol research\"},\"tags\":[{\"zh\":\"Ethereum\",\"en\":\"Ethereum\"},{\"zh\":\"密码学\",\"en\":\"Cryptography\"},{\"zh\":\"区块链\",\"en\":\"Blockchain\"}],\"facts\":[{\"label\":{\"zh\":\"公开账号\",\"en\":\"Public account\"},\"value\":{\"zh\":\"@VitalikButerin\",\"en\":\"@VitalikButerin\"}},{\"label\":{\"zh\":\"公开身份\",\"en\":\"Public role\"},\"value\":{\"zh\":\"Ethereum 联合创始人\",\"en\":\"Ethereum co-founder\"}},{\"label\":{\"zh\":\"研究方向\",\"en\":\"Research topics\"},\"value\":{\"zh\":\"区块链、密码学与经济学\",\"en\":\"Blockchains, cryptography and economics\"}}],\"links\":[{\"label\":{\"zh\":\"在 X 查看公开账号\",\"en\":\"View public account on X\"},\"url\":\"https://x.com/VitalikButerin\"},{\"label\":{\"zh\":\"个人研究文章\",\"en\":\"Personal research writing\"},\"url\":\"https://vitalik.eth.limo/\"},{\"label\":{\"zh\":\"个人文章与账号关联\",\"en\":\"Personal writing and account reference\"},\"url\":\"https://vitalik.eth.limo/general/2025/05/06/stages.html\"},{\"label\":{\"zh\":\"Ethereum Foundation 人物资料\",\"en\":\"Ethereum Foundation profile\"},\"url\":\"https://ethereum.foundation/ef\"}],\"reviewedAt\":\"2026-11-04\",\"sourceUrls\":[\"https://x.com/VitalikButerin\",\"https://vitalik.eth.limo/\",\"https://vitalik.eth.limo/general/2025/05/06/stages.html\",\"https://ethereum.foundation/ef\"]}",
			"{\"id\":\"cz\",\"kind\":\"profile\",\"title\":{\"zh\":\"CZ（赵长鹏）\",\"en\":\"CZ (Changpeng Zhao)\"},\"summary\":{\"zh\":\"@cz_binance · Binance 联合创始人、前 CEO\",\"en\":\"@cz_binance · Binance Co-Founder and former CEO\"},\"description\":{\"zh\":\"赵长鹏以 CZ 为公众所知，是 Binance 联合创始人与前首席执行官。Binance 官网保留创始人介绍，官方学院资料关联 @cz_binance；其个人观点与平台当前管理职务应分开理解。\",\"en\":\"Changpeng Zhao, known as CZ, is Binance’s co-founder and former CEO. Binance maintains a founder biography, and its Academy references @cz_binance; personal views should be distinguished from current platform management roles.\"},\"category\":{\"zh\":\"创业者\",\"en\":\"Entrepreneur\"},\"tags\":[{\"zh\":\"Binance\",\"en\":\"Binance\"},{\"zh\":\"行业观点\",\"en\":\"Industry views\"},{\"zh\":\"创业\",\"en\":\"Startups\"}],\"facts\":[{\"label\":{\"zh\":\"公开账号\",\"en\":\"Public account\"},\"value\":{\"zh\":\"@cz_binance\",\"en\":\"@cz_binance\"}},{\"label\":{\"zh\":\"公开身份\",\"en\":\"Public role\"},\"value\":{\"zh\":\"Binance 联合创始人与前 CEO\",\"en\":\"Binance co-founder and former CEO\"}},{\"label\":{\"zh\":\"姓名\",\"en\":\"Name\"},\"value\":{\"zh\":\"赵长鹏（Changpeng Zhao）\",\"en\":\"Changpeng Zhao\"}}],\"links\":[{\"label\":{\"zh\":\"在 X 查看公开账号\",\"en\":\"View public account on X\"},\"url\":\"https://x.com/cz_binance\"},{\"label\":{\"zh\":\"官方创始人介绍\",\"en\":\"Official founder biography\"},\"url\":\"https://www.binance.com/en/about\"},{\"label\":{\"zh\":\"官方资料中的账号关联\",\"en\":\"Account reference in official material\"},\"url\":\"https://www.binance.com/en/academy/glossary/understanding-cz-s-number-4\"}],\"reviewedAt\":\"2026-11-04\",\"sourceUrls\":[\"https://x.com/cz_binance\",\"https://www.binance.com/en/about\",\"https://www.binance.com/en/academy/glossary/understanding-cz-s-number-4\"]}",
			"{\"id\":\"brian-armstrong\",\"kind\":\"profile\",\"title\":{\"zh\":\"Brian Armstrong\",\"en\":\"Brian Armstrong\"},\"summary\":{\"zh\":\"@brian_armstrong · Coinbase 联合创始人与 CEO\",\"en\":\"@brian_armstrong · Coinbase Co-Founder and CEO\"},\"description\":{\"zh\":\"Brian Armstrong 是 Coinbase 联合创始人与首席执行官。Coinbase 帮助中心列出其公开 X 账号，投资者关系公告也将该账号列为公司公开信息渠道之一。\",\"en\":\"Brian Armstrong is Coinbase’s co-founder and CEO. Coinbase’s help center lists his public X account, and investor-relations announcements identify it as one of the company’s public disclosure channels.\"},\"category\":{\"zh\":\"创业者\",\"en\":\"Entrepreneur\"},\"tags\":[{\"zh\":\"Coinbase\",\"en\":\"Coinbase\"},{\"zh\":\"行业观点\",\"en\":\"Industry views\"},{\"zh\":\"公司动态\",\"en\":\"Company updates\"}],\"facts\":[{\"label\":{\"zh\":\"公开账号\",\"en\":\"Public account\"},\"value\":{\"zh\":\"@brian_armstrong\",\"en\":\"@brian_armstrong\"}},{\"label\":{\"zh\":\"机构\",\"en\":\"Organization\"},\"value\":{\"zh\":\"Coinbase\",\"en\":\"Coinbase\"}},{\"label\":{\"zh\":\"公开身份\",\"en\":\"Public role\"},\"value\":{\"zh\":\"联合创始人与 CEO\",\"en\":\"Co-Founder and CEO\"}}],\"links\":[{\"label\":{\"zh\":\"在 X 查看公开账号\",\"en\":\"View public account on X\"},\"url\":\"https://x.com/brian_armstrong\"},{\"label\":{\"zh\":\"Coinbase 官方账号清单\",\"en\":\"Coinbase official account list\"},\"url\":\"https://help.coinbase.com/en/coinbase/other-topics/other/is-coinbase-present-on-social-media\"},{\"label\":{\"zh\":\"官方身份与信息渠道说明\",\"en\":\"Official role and disclosure-channel information\"},\"url\":\"https://investor.coinbase.com/news/news-details/2025/Coinbase-to-Host-X-Spaces-With-Co-Founder-and-CEO-Brian-Armstrong-and-CFO-Alesia-Haas/default.aspx\"}],\"reviewedAt\":\"2026-11-04\",\"sourceUrls\":[\"https://x.com/brian_armstrong\",\"https://help.coinbase.com/en/coinbase/other-topics/other/is-coinbase-present-on-social-media\",\"https://investor.coinbase.com/news/news-details/2025/Coinbase-to-Host-X-Spaces-With-Co-Founder-and-CEO-Brian-Armstrong-and-CFO-Alesia-Haas/default.aspx\"]}",
			"{\"id\":\"grayscale-gdlc\",\"kind\":\"fund\",\"title\":{\"zh\":\"Grayscale CoinDesk Crypto 5 ETF\",\"en\":\"Grayscale CoinDesk Crypto 5 ETF\"},\"summary\":{\"zh\":\"GDLC · 多资产产品，历史名称 Digital Large Cap Fund\",\"en\":\"GDLC · Multi-asset product, historically Digital Large Cap Fund\"},\"description\":{\"zh\":\"GDLC 的历史披露使用 Grayscale Digital Large Cap Fund 名称，当前发行方列为 Grayscale CoinDesk Crypto 5 ETF。产品跟踪 CoinDesk 5 Index，以一篮子数字资产提供多资产敞口；组成与权重以对应披露日期为准。\",\"en\":\"GDLC’s historical disclosures use the name Grayscale Digital Large Cap Fund; the issuer now lists Grayscale CoinDesk Crypto 5 ETF. It tracks the CoinDesk 5 Index through a basket of digital assets; constituents and weights must be read with their disclosure date.\"},\"category\":{\"zh\":\"多资产产品\",\"en\":\"Multi-asset product\"},\"tags\":[{\"zh\":\"GDLC\",\"en\":\"GDLC\"},{\"zh\":\"多资产\",\"en\":\"Multi-asset\"},{\"zh\":\"Digital Large Cap\",\"en\":\"Digital Large Cap\"}],\"facts\":[{\"label\":{\"zh\":\"交易代码\",\"en\":\"Ticker\"},\"value\":{\"zh\":\"GDLC\",\"en\":\"GDLC\"}},{\"label\":{\"zh\":\"当前产品名\",\"en\":\"Current product name\"},\"value\":{\"zh\":\"Grayscale CoinDesk Crypto 5 ETF\",\"en\":\"Grayscale CoinDesk Crypto 5 ETF\"}},{\"label\":{\"zh\":\"历史公开名称\",\"en\":\"Historical disclosed name\"},\"value\":{\"zh\":\"Grayscale Digital Large Cap Fund\",\"en\":\"Grayscale Digital Large Cap Fund\"}},{\"label\":{\"zh\":\"基准指数\",\"en\":\"Benchmark index\"},\"value\":{\"zh\":\"CoinDesk 5 Index\",\"en\":\"CoinDesk 5 Index\"}}],\"links\":[{\"label\":{\"zh\":\"当前产品与披露\",\"en\":\"Current product and disclosures\"},\"url\":\"https://etfs.grayscale.com/gdlc\"},{\"label\":{\"zh\":\"当前产品文件\",\"en\":\"Current product documents\"},\"url\":\"https://etfs.grayscale.com/documents/gdlc\"},{\"label\":{\"zh\":\"历史 GDLC 公开文件\",\"en\":\"Historical GDLC filing\"},\"url\":\"https://www.grayscale.com/globalassets/documents/sec/dlc/dlc_8-k_rebalance_01.03.2025_as-filed.pdf\"}],\"reviewedAt\":\"2026-11-04\",\"sourceUrls\":[\"https://etfs.grayscale.com/gdlc\",\"https://etfs.grayscale.com/documents/gdlc\",\"https://www.grayscale.com/globalassets/documents/sec/dlc/dlc_8-k_rebalance_01.03.2025_as-filed.pdf\"]}",
			"{\"id\":\"coinbase-ventures\",\"kind\":\"institution\",\"title\":{\"zh\":\"Coinbase Ventures\",\"en\":\"Coinbase Ventures\"},\"summary\":{\"zh\":\"支持早期 crypto 与 Web3 创业团队\",\"en\":\"Backing early-stage crypto and Web3 founders\"},\"description\":{\"zh\":\"Coinbase Ventures 投资早期 crypto 与 Web3 团队，公开覆盖基础协议、基础设施、DeFi 与开发者工具等方向。其官网提供组合与研究入口，公开组合不等于 Coinbase 交易平台上架清单。\",\"en\":\"Coinbase Ventures invests in early-stage crypto and Web3 teams across protocols, infrastructure, DeFi and developer tools. Its website provides portfolio and research resources; the disclosed portfolio is separate from listings on the Coinbase exchange.\"},\"category\":{\"zh\":\"风险投资\",\"en\":\"Venture capital\"},\"tags\":[{\"zh\":\"早期团队\",\"en\":\"Early stage\"},{\"zh\":\"Web3\",\"en\":\"Web3\"},{\"zh\":\"基础设施\",\"en\":\"Infrastructure\"}],\"facts\":[{\"label\":{\"zh\":\"机构类型\",\"en\":\"Firm type\"},\"value\":{\"zh\":\"Coinbase 风险投资业务\",\"en\":\"Coinbase venture-investment business\"}},{\"label\":{\"zh\":\"投资阶段\",\"en\":\"Investment stage\"},\"value\":{\"zh\":\"早期创业团队\",\"en\":\"Early-stage founders\"}},{\"label\":{\"zh\":\"公开资料\",\"en\":\"Public resources\"},\"value\":{\"zh\":\"投资组合、研究与机构动态\",\"en\":\"Portfolio, research and firm updates\"}}],\"links\":[{\"label\":{\"zh\":\"机构官网\",\"en\":\"Firm website\"},\"url\":\"https://www.coinbase.com/ventures\"},{\"label\":{\"zh\":\"公开投资组合\",\"en\":\"Disclosed portfolio\"},\"url\":\"https://www.coinbase.com/ventures/portfolio\"}],\"reviewedAt\":\"2026-11-04\",\"sourceUrls\":[\"https://www.coinbase.com/ventures\",\"https://www.coinbase.com/ventures/portfolio\"]}"
	};

	/**
	 * Returns true only for a non-null focus token that matches the whole pattern, because
	 * String.matches anchors at both ends. The leading empty alternative also accepts an empty
	 * focus, which State.parse relies on for screens with nothing focused.
	 */
	static boolean validFocus(String value) {
		// Parameterised tokens are bounded: related takes an index from 0 to 2, and news, holder
		// and link take one or two digits. For example "news:07" and "link:9" pass, while
		// "news:100" and "related:3" fail.
		return value != null && value.matches(
				"|back|retry|sign-in|search|favorite|more|previous|next|address|copy|advanced|source|period:(?:line|1m|5m|15m|1h|4h|1d|1w)|indicator:(?:MA|EMA|BOLL)|spot:(?:order-book|depth|recent-trades)|tab:(?:summary|news|holders|assets|coins)|related:[0-2]|(?:news|holder|link):[0-9]{1,2}");
	}

	/**
	 * Maps a bar period to its length in seconds, for example "4h" to 4 × 3,600 = 14,400. Candles
	 * uses the value both to align bucket starts and to test that a bar has closed. Any other
	 * string throws JSONException, and a null period throws NullPointerException from the string
	 * switch.
	 */
	static long duration(String period) throws JSONException {
		switch (period) {
			case "1m":
				return 60L;
			case "5m":
				return 300L;
			case "15m":
				return 900L;
			case "1h":
				return 3_600L;
			case "4h":
				return 14_400L;
			case "1d":
				return 86_400L;
			case "1w":
				return 604_800L;
			default:
				throw new JSONException("Invalid period");
		}
	}

	/**
	 * Validates a news response item by item and returns the Envelope unchanged. Unlike pairs and
	 * holders, it does not skip items when the status is unavailable, so every listed item must
	 * pass these checks whatever the status.
	 */
	static Envelope news(JSONObject response) throws JSONException {
		Envelope envelope = new Envelope(response);
		// The count cap is checked before the loop, so an oversized list fails without any item
		// being parsed.
		if (envelope.items.length() > 200)
			throw new JSONException("Too many updates");
		Set seen = new HashSet<>();
		for (int index = 0; index < envelope.items.length(); index += 1) {
			JSONObject item = envelope.items.getJSONObject(index);
			String id = text(item, "id", 2_400);
			String url = text(item, "url", 2_400);
			// An id must pass the route check for the news-detail target and must be unique within
			// the response, and the url must be public. Chain-prefixed ids must equal their prefix
			// plus the url exactly: an id of "bitcoin:" + url passes, while any other text after
			// that prefix is rejected.
			if (!NativeDiscoveryDetailRoute.validTarget("D-news-detail", id) || !seen.add(id) || !publicURL(url)
					|| id.startsWith("bitcoin:") && !id.equals("bitcoin:" + url)
					|| id.startsWith("ethereum:") && !id.equals("ethereum:" + url))
				throw new JSONException("Invalid update identity");
			text(item, "title", 1_000);
			text(item, "source", 120);
			// Title and source are only length-checked, but publishedAt must parse as an ISO
			// instant at or after the epoch.
			time(text(item, "publishedAt", 40));
			// optString yields an empty string for a missing key, so an absent language is
			// rejected the same way as any value other than "en".
			if (!"en".equals(item.optString("language")))
				throw new JSONException("Unknown update language");
		}
		return envelope;
	}

	/**
	 * Validates one page of exchange trading pairs against the requested exchange and page number.
	 * Prices must be explicitly marked as not included, and volumes are in USD.
	 */
	static Envelope pairs(JSONObject response, String exchange, int page) throws JSONException {
		Envelope envelope = new Envelope(response);
		// An unavailable or auth_required response is returned as-is, without checking context or
		// items, so callers must test available() before reading items.
		if (!envelope.available())
			return envelope;
		// page goes through integer with positive set to true, so a missing page throws, and zero
		// or a fractional page throws before the equality test. priceIncluded must be the JSON
		// boolean false; a missing key or the string "false" fails.
		if (!"CoinGecko".equals(envelope.source) || !exchange.equals(response.optString("exchange"))
				|| integer(response.get("page"), true) != page || !"exchange_tickers".equals(response.optString("scope"))
				|| !"USD".equals(response.optString("volumeCurrency"))
				|| !Boolean.FALSE.equals(response.opt("priceIncluded")) || envelope.items.length() > 100)
			throw new JSONException("Wrong pair context");
		Set ids = new HashSet<>();
		for (int index = 0; index < envelope.items.length(); index += 1) {
			JSONObject item = envelope.items.getJSONObject(index);
			String id = text(item, "id", 1_000);
			// Every pair id must start with the exchange name and a colon. For example, exchange
			// "x" accepts "x:ABC-DEF" and rejects "y:ABC-DEF". The ids set rejects repeats within
			// the page.
			if (!id.startsWith(exchange + ":") || !ids.add(id))
				throw new JSONException("Wrong pair identity");
			text(item, "base", 180);
			text(item, "target", 180);
			// A null volume is allowed; otherwise it must be a finite, non-negative JSON number.
			// get throws if the key is absent altogether.
			if (!item.isNull("volumeUsd"))
				number(item.get("volumeUsd"), true);
			// lastTradedAt and tradeUrl may be absent or null. When present, the time must parse
			// and the link must pass publicURL.
			String last = optional(item, "lastTradedAt", 40);
			if (!last.isEmpty())
				time(last);
			String link = optional(item, "tradeUrl", 2_400);
			if (!link.isEmpty() && !publicURL(link))
				throw new JSONException("Invalid trade link");
			// Both flags must be real JSON booleans. get throws if either key is missing, so a
			// pair with no state flags is rejected.
			if (!(item.get("isStale") instanceof Boolean) || !(item.get("isAnomaly") instanceof Boolean))
				throw new JSONException("Invalid pair state");
		}
		return envelope;
	}

	/**
	 * Validates a top-holder list for one of exactly two accepted asset ids, each with fixed
	 * network, chain, symbol, scope and decimal settings. It returns early, unchecked, when the
	 * envelope is unavailable.
	 */
	static Envelope holders(JSONObject response, String asset) throws JSONException {
		Envelope envelope = new Envelope(response);
		if (!envelope.available())
			return envelope;
		boolean usdc = "binance:USDCUSDT".equals(asset);
		boolean eth = "binance:ETHUSDT".equals(asset);
		// The token asset uses 6 decimals and the native asset 18. Balance conversion and the
		// decimals field must both agree with this value.
		int decimals = usdc ? 6 : 18;
		// Any asset id other than the two accepted ones fails on the first clause. chainId must be
		// exactly 1, decimals must match the chosen value, at most 50 holders may be listed, and
		// the token asset must also name one fixed contract string.
		if (!(usdc || eth) || !asset.equals(response.optString("asset")) || !"Blockscout".equals(envelope.source)
				|| !"Ethereum".equals(response.optString("network"))
				|| integer(response.get("chainId"), true) != 1L
				|| integer(response.get("decimals"), false) != decimals
				|| !(usdc ? "USDC" : "ETH").equals(response.optString("symbol"))
				|| !(usdc ? "ethereum_token_holders" : "ethereum_native_holders").equals(response.optString("scope"))
				|| envelope.items.length() > 50
				|| usdc && !"0xa0b86991c6218b36c1d19d4a2e9eb0ce3606eb48".equals(response.optString("contract")))
			throw new JSONException("Wrong holder context");
		Set holders = new HashSet<>();
		// Holds the previous holder's raw balance so the list can be checked as non-increasing.
		// Equal neighbours are allowed, and a larger value than the one before throws.
		BigInteger previous = null;
		for (int index = 0; index < envelope.items.length(); index += 1) {
			JSONObject item = envelope.items.getJSONObject(index);
			String address = text(item, "address", 42);
			String id = text(item, "id", 42);
			String raw = text(item, "balanceRaw", 100);
			String balance = text(item, "balance", 130);
			// The address must be 0x followed by 40 hex digits, which exactly fills the
			// 42-character limit. The id must be its lowercase form, and ids must be unique.
			// balanceRaw must be plain digits, and balance must be plain digits with an optional
			// fraction.
			if (!address.matches("0x[a-fA-F0-9]{40}") || !id.equals(address.toLowerCase(Locale.ROOT)) || !holders.add(id)
					|| !raw.matches("[0-9]+") || !balance.matches("[0-9]+(?:\\.[0-9]+)?"))
				throw new JSONException("Invalid holder");
			try {
				BigInteger value = new BigInteger(raw);
				// The display balance is shifted by the asset's decimals and must give exactly
				// balanceRaw. With 6 decimals, "1.5" becomes 1500000 and matches a raw value of
				// "1500000". "1.0000005" leaves a fraction, so toBigIntegerExact throws
				// ArithmeticException, which is reported as an invalid balance.
				if (!new BigDecimal(balance).movePointRight(decimals).toBigIntegerExact().equals(value)
						|| previous != null && value.compareTo(previous) > 0)
					throw new ArithmeticException();
				previous = value;
			} catch (ArithmeticException error) {
				throw new JSONException("Invalid holder balance");
			}
			// The explorer link must equal the fixed explorer prefix plus the address exactly as
			// given, with the same letter case, not the lowercased id.
			String explorer = text(item, "explorerUrl", 2_400);
			if (!publicURL(explorer) || !explorer.equals("https://eth.blockscout.com/address/" + address))
				throw new JSONException("Wrong holder explorer");
			// A non-null percentage is accepted only for the token asset. The native asset must
			// send null or omit it. The value must be from 0 to 100 with at most four fraction
			// digits, so "12.3456" passes and "12.34567" or "-1" fails.
			if (!item.isNull("percentage")) {
				String value = text(item, "percentage", 100);
				try {
					BigDecimal percentage = new BigDecimal(value);
					if (!usdc || percentage.signum() < 0
							|| percentage.compareTo(BigDecimal.valueOf(100L)) > 0
							|| percentage.scale() > 4)
						throw new ArithmeticException();
				} catch (NumberFormatException | ArithmeticException error) {
					throw new JSONException("Invalid holder share");
				}
			}
		}
		return envelope;
	}

	// ---------------- profiles ----------------------------------------------
	static List<Profile> profiles(JSONObject content) throws JSONException {
		// Builds the directory list by keying content items as kind|id. The content is passed
		// through NativeDiscoveryData.Content.parse first, and any exception from it propagates.
		// When content is null, every catalog entry is returned without an overlay.
		Map<String, JSONObject> overlays = new HashMap<>();
		if (content != null) {
			NativeDiscoveryData.Content.parse(content);
			JSONArray items = content.getJSONArray("items");
			for (int index = 0; index < items.length(); index += 1) {
				JSONObject item = items.getJSONObject(index);
				// getString throws if an item lacks kind or id. If two items share a key, the
				// later one replaces the earlier in the map.
				overlays.put(item.getString("kind") + "|" + item.getString("id"), item);
			}
		}
		List<Profile> output = new ArrayList<>();
		// Catalog order is kept in the output, and each string is parsed into a new JSONObject, so
		// Profile can modify its copy without affecting later calls.
		for (String raw : CATALOG) {
			JSONObject item = new JSONObject(raw);
			String kind = item.getString("kind");
			// Profile entries whose English category is "Official organization" are left out of
			// the directory. Entries of other kinds with that category are still listed.
			if ("profile".equals(kind) && "Official organization"
					.equals(NativeDiscoveryDetailData.localized(item.opt("category"), false)))
				continue;
			// Overlay ids must use the same "directory:" prefix that Profile adds. A content item
			// with id "paradigm" never matches, while "directory:paradigm" does.
			String route = "directory:" + item.getString("id");
			output.add(new Profile(item, overlays.get(kind + "|" + route)));
		}
		return output;
	}

	/**
	 * Returns the first content item whose kind and id match and whose status is "published", or
	 * null if content is null or nothing matches. Items with other statuses, such as withdrawn,
	 * are skipped, and getString throws if any scanned item lacks kind, id or status.
	 */
	static JSONObject published(JSONObject content, String kind, String id) throws JSONException {
		if (content == null)
			return null;
		NativeDiscoveryData.Content.parse(content);
		JSONArray items = content.getJSONArray("items");
		for (int index = 0; index < items.length(); index += 1) {
			JSONObject item = items.getJSONObject(index);
			if (kind.equals(item.getString("kind")) && id.equals(item.getString("id"))
					&& "published".equals(item.getString("status")))
				return item;
		}
		return null;
	}

	// ---------------- fund disclosures ----------------------------------------
	static JSONObject fund(JSONObject response, String ticker) throws JSONException {
		// Validates a regulatory filing snapshot for one of five known fund tickers and returns
		// its single item. Unlike the other source checks, this one requires a live status, so a
		// stale or unavailable response throws instead of being returned.
		Envelope envelope = new Envelope(response);
		// Each ticker maps to a fixed ten-digit identifier that the item's cik field must equal as
		// a string. Any other ticker throws before the response is inspected further.
		String cik = switch (ticker) {
			case "GBTC" -> "0001588489";
			case "BTC" -> "0002015034";
			case "ETHE" -> "0001725210";
			case "ETH" -> "0002020455";
			case "GDLC" -> "0001729997";
			default -> throw new JSONException("Unknown fund");
		};
		// Exactly one item is required, so an empty list or a list of several filings both fail.
		if (!"live".equals(envelope.status) || !"SEC EDGAR".equals(envelope.source)
				|| !"regulatory_filing_snapshot".equals(response.optString("scope"))
				|| envelope.items.length() != 1)
			throw new JSONException("Invalid disclosure");
		JSONObject item = envelope.items.getJSONObject(0);
		// The form must be a quarterly or annual report, optionally amended: "10-Q", "10-K/A" and
		// similar pass, while "8-K" fails.
		if (!ticker.equals(item.optString("fund")) || !cik.equals(item.optString("cik"))
				|| !"USD".equals(item.optString("currency"))
				|| !item.optString("form").matches("(?:10-Q|10-K)(?:/A)?"))
			throw new JSONException("Wrong disclosure identity");
		// Dates must be canonical ISO local dates. A value such as "2024-2-01" fails to parse.
		// Round-tripping through LocalDate.toString rejects any text that parses but is not
		// written in the yyyy-MM-dd form.
		for (String name : new String[] {"periodEnd", "filedOn"}) {
			String value = text(item, name, 10);
			try {
				if (!LocalDate.parse(value).toString().equals(value))
					throw new IllegalArgumentException();
			} catch (RuntimeException error) {
				throw new JSONException("Invalid filing date");
			}
		}
		// sharesOutstanding must be a whole number of at most 30 digits with no leading zero.
		// navPerShare also allows a fraction of 1 to 12 digits, so "0.5" passes and "01" or "1."
		// fails.
		for (String name : new String[] {"navPerShare", "sharesOutstanding"})
			if (!text(item, name, 50)
					.matches(name.equals("sharesOutstanding") ? "(?:0|[1-9][0-9]{0,29})"
							: "(?:0|[1-9][0-9]{0,29})(?:\\.[0-9]{1,12})?"))
				throw new JSONException("Invalid filing amount");
		// The optional filing URL must sit under the archive path for this fund. Long.parseLong
		// drops the leading zeros, so "0001588489" appears in the path as 1588489. The path then
		// needs an 18-digit folder and a file ending in .htm or .html.
		String url = optional(item, "filingUrl", 2_048);
		if (!url.isEmpty() && !url.matches("https://www\\.sec\\.gov/Archives/edgar/data/"
				+ Long.parseLong(cik) + "/[0-9]{18}/[a-zA-Z0-9._-]+\\.html?"))
			throw new JSONException("Wrong filing link");
		return item;
	}

	// ---------------- models and strict source parsers ------------------------
	static final class Envelope {
		/**
		 * Common wrapper for every source response. Its constructor checks the shared fields, and
		 * callers decide from available() whether to trust items. raw keeps the original object
		 * for reading context fields that are specific to each source.
		 */
		final JSONObject raw;
		final String status;
		final String source;
		final String asOf;
		final String fetchedAt;
		final String code;
		final JSONArray items;

		/**
		 * status is required and must be one of four states, while source, asOf, fetchedAt and
		 * code are optional. A present timestamp must parse, so an empty string means absent.
		 */
		Envelope(JSONObject value) throws JSONException {
			raw = value;
			status = text(value, "status", 20);
			if (!status.matches("live|stale|unavailable|auth_required"))
				throw new JSONException("Invalid source state");
			source = optional(value, "source", 120);
			asOf = optional(value, "asOf", 40);
			fetchedAt = optional(value, "fetchedAt", 40);
			if (!asOf.isEmpty())
				time(asOf);
			if (!fetchedAt.isEmpty())
				time(fetchedAt);
			code = optional(value, "code", 100);
			// items is required in every state, including unavailable, and getJSONArray throws if
			// it is missing or not an array.
			items = value.getJSONArray("items");
			if (items.length() > 6_000)
				throw new JSONException("Too many source records");
		}

		/**
		 * Stale data counts as usable, so live and stale responses are validated and shown, while
		 * unavailable and auth_required ones are passed through unchecked by pairs, holders and
		 * the model constructors.
		 */
		boolean available() {
			return "live".equals(status) || "stale".equals(status);
		}

		/**
		 * Finds the item with the given id. It scans the whole list even after a match, so a
		 * duplicate id anywhere throws and any item without a string id of at most 2,400
		 * characters throws. It returns null when no item matches.
		 */
		JSONObject one(String id) throws JSONException {
			JSONObject match = null;
			Set seen = new HashSet<>();
			for (int index = 0; index < items.length(); index += 1) {
				JSONObject item = items.getJSONObject(index);
				String current = text(item, "id", 2_400);
				if (!seen.add(current))
					throw new JSONException("Duplicate source identity");
				if (current.equals(id))
					match = item;
			}
			return match;
		}
	}

	/** Catalog entry, optionally overlaid by a published or withdrawn content update. */
	static final class Profile {
		/**
		 * raw is a private copy of the catalog entry with any published overlay applied, and local
		 * and ticker read from it. withdrawn and published are never both true. logo is the
		 * entry's own directory id, or empty when a published overlay clears it.
		 */
		final JSONObject raw;
		final String id;
		final String kind;
		final String reviewed;
		final boolean withdrawn;
		final boolean published;
		final String logo;

		/**
		 * Reads id, kind and reviewedAt from the untouched catalog entry, so an overlay can change
		 * displayed text but never the identity or review field.
		 */
		Profile(JSONObject source, JSONObject update) throws JSONException {
			// Round-tripping through toString gives a deep copy, so the puts below change only
			// this profile's data and not the source object.
			raw = new JSONObject(source.toString());
			id = "directory:" + text(source, "id", 100);
			kind = text(source, "kind", 20);
			reviewed = text(source, "reviewedAt", 20);
			String logoId = id;
			boolean retract = false;
			boolean overlay = false;
			// Only the two known statuses have an effect: withdrawn sets the flag and leaves the
			// content as it was, published applies the overlay, and any other status leaves both
			// flags false.
			if (update != null) {
				String status = text(update, "status", 12);
				retract = "withdrawn".equals(status);
				if ("published".equals(status)) {
					overlay = true;
					for (String field : new String[] {"title", "summary", "category"}) {
						raw.put(field, update.getJSONObject(field));
					}
					// A published overlay supplies no separate description, so the overlay summary
					// replaces the catalog's longer description. getJSONObject throws if the
					// update lacks title, summary or category.
					raw.put("description", update.getJSONObject("summary"));
					// A null logoId clears the logo. A non-empty value must equal this profile's
					// own directory id, so an overlay cannot point at another entry's logo.
					logoId = update.isNull("logoId") ? "" : text(update, "logoId", 120);
					if (!logoId.isEmpty() && !logoId.equals(id))
						throw new JSONException("Wrong directory logo");
					// Keeps any fact whose English label is "Current name" in step with the
					// overlay title, so the facts list and the heading show the same name.
					JSONArray facts = raw.getJSONArray("facts");
					for (int index = 0; index < facts.length(); index += 1) {
						JSONObject fact = facts.getJSONObject(index);
						if ("Current name".equals(fact.getJSONObject("label").optString("en")))
							fact.put("value", update.getJSONObject("title"));
					}
				}
			}
			withdrawn = retract;
			published = overlay;
			logo = logoId;
		}

		/**
		 * Reads one bilingual field through localized, falling back to the other language when the
		 * requested one is empty.
		 */
		String local(String key, boolean zh) {
			return NativeDiscoveryDetailData.localized(raw.opt(key), zh);
		}

		/**
		 * Returns the English value of the first fact labelled "Ticker", or an empty string when
		 * facts are missing or none has that label. Only fund entries in the catalog carry such a
		 * fact.
		 */
		String ticker() {
			JSONArray facts = raw.optJSONArray("facts");
			if (facts == null)
				return "";
			for (int index = 0; index < facts.length(); index += 1) {
				JSONObject fact = facts.optJSONObject(index);
				if (fact != null && "Ticker".equals(
						NativeDiscoveryDetailData.localized(fact.opt("label"), false)))
					return NativeDiscoveryDetailData.localized(fact.opt("value"), false);
			}
			return "";
		}
	}

	// ------------------------ candles and spot market -----------------------
	static final class Candles {
		/**
		 * Holds the parsed bar list for one asset and period. bars is empty when the envelope is
		 * unavailable, and the list is unmodifiable in both cases.
		 */
		final Envelope envelope;
		final List<NativeCandleChart.Bar> bars;
		final String interval;
		final String symbol;
		final String base;

		/**
		 * symbol and base are read before the status check so they are set even for unavailable
		 * responses. When data is available, base must also make the asset id and the symbol agree
		 * with each other.
		 */
		Candles(JSONObject value, String id, String period) throws JSONException {
			envelope = new Envelope(value);
			interval = period;
			List<NativeCandleChart.Bar> values = new ArrayList<>();
			symbol = optional(value, "symbol", 100);
			base = optional(value, "volumeCurrency", 64);
			// Bars are checked only for live or stale responses. Other states leave the list empty
			// and do not check the provider context.
			if (envelope.available()) {
				// The data must come only from closed bars in UTC, priced in the quote currency,
				// with at most 300 bars. The id and symbol checks together fix the base: base
				// "ABC" requires id "binance:ABCUSDT" and symbol "ABC/USDT".
				if (!"Binance".equals(envelope.source) || !id.equals(value.optString("asset"))
						|| !period.equals(value.optString("interval")) || !Boolean.TRUE.equals(value.opt("closedOnly"))
						|| !"UTC".equals(value.optString("timeZone"))
						|| !"USDT".equals(value.optString("priceCurrency"))
						|| !id.equals("binance:" + base + "USDT")
						|| !symbol.equals(base + "/USDT")
						|| envelope.items.length() > 300)
					throw new JSONException("Wrong candle context");
				// spacing is in seconds, matching bucket times, while asOf from time() is in
				// milliseconds, hence the factors of 1,000 below.
				long spacing = duration(period);
				// An available candle response must carry asOf, because time("") fails to parse
				// and throws.
				long asOf = time(envelope.asOf);
				// weekly buckets start on Monday; the epoch fell on a Thursday
				long origin = period.equals("1w") ? 345_600L : 0L;
				long previous = -1L;
				for (int index = 0; index < envelope.items.length(); index += 1) {
					JSONObject item = envelope.items.getJSONObject(index);
					long bucket = integer(item.get("time"), false);
					// Buckets must rise strictly and sit on a period boundary, and each bar must
					// have ended by asOf. For 1m, the bucket at 60 seconds ends at 60,000 + 60,000
					// − 1 = 119,999 ms, so asOf must be at least that. A still-open bar fails, and
					// so does a bucket above 8,640,000,000,000 seconds.
					if (bucket > 8_640_000_000_000L || bucket <= previous || (bucket - origin) % spacing != 0L
							|| bucket * 1_000L + spacing * 1_000L - 1L > asOf)
						throw new JSONException("Invalid candle time");
					double open = number(item.get("open"), true);
					double high = number(item.get("high"), true);
					double low = number(item.get("low"), true);
					double close = number(item.get("close"), true);
					double volume = number(item.get("volume"), true);
					// All five values are already finite and non-negative. low must not exceed the
					// lower of open and close, and high must not be below the higher of the two.
					if (low > Math.min(open, close) || high < Math.max(open, close) || high < low)
						throw new JSONException("Invalid OHLC");
					values.add(new NativeCandleChart.Bar(bucket, open, high, low, close, volume));
					previous = bucket;
				}
			}
			bars = Collections.unmodifiableList(values);
		}
	}

	/**
	 * Holds either recent trades or order-book levels for one asset, chosen by the trades flag, as
	 * an unmodifiable list that is empty when the envelope is unavailable.
	 */
	static final class Activity {
		final Envelope envelope;
		final String base;
		final List<Level> rows;

		/**
		 * base is the quantity currency, and it must make the asset id and symbol agree in the
		 * same way as in Candles. At most 30 trades or 20 book rows are accepted.
		 */
		Activity(JSONObject value, String id, boolean trades) throws JSONException {
			envelope = new Envelope(value);
			base = optional(value, "quantityCurrency", 64);
			List<Level> values = new ArrayList<>();
			if (envelope.available()) {
				if (!"Binance".equals(envelope.source) || !id.equals(value.optString("asset"))
						|| !id.equals("binance:" + base + "USDT")
						|| !value.optString("symbol").equals(base + "/USDT")
						|| !"USDT".equals(value.optString("priceCurrency"))
						|| envelope.items.length() > (trades ? 30 : 20))
					throw new JSONException("Wrong activity context");
				// previous holds the last price seen for each side, counts the number of rows per
				// side, ids the trade ids seen so far. prevTime and prevId start at Long.MAX_VALUE
				// so the first trade always passes the ordering test.
				Map<String, BigDecimal> previous = new HashMap<>();
				Map<String, Integer> counts = new HashMap<>();
				Set<Long> ids = new HashSet<>();
				long prevTime = Long.MAX_VALUE;
				long prevId = Long.MAX_VALUE;
				for (int index = 0; index < envelope.items.length(); index += 1) {
					Level level = new Level(envelope.items.getJSONObject(index), trades);
					if (trades) {
						// Trades must be newest first. Times must not increase, and within the
						// same time ids must strictly decrease, since the ids set rejects a
						// repeated id. For example, (t=5,id=9) then (t=5,id=8) passes, while
						// (t=5,id=8) then (t=5,id=9) throws.
						if (!ids.add(level.id) || level.at > prevTime || level.at == prevTime && level.id > prevId)
							throw new JSONException("Invalid trade order");
						prevTime = level.at;
						prevId = level.id;
					} else {
						// Each side is checked on its own, so buy and sell rows may interleave.
						// Buy prices must strictly fall and sell prices must strictly rise, and no
						// side may have more than 10 rows. Buy 100 then buy 99 passes, while buy
						// 100 then buy 100 throws.
						BigDecimal current = new BigDecimal(level.price);
						BigDecimal prior = previous.put(level.side, current);
						int count = counts.containsKey(level.side) ? counts.get(level.side) + 1 : 1;
						counts.put(level.side, count);
						if (count > 10 || prior != null && (level.side.equals("buy") ? current.compareTo(prior) >= 0
								: current.compareTo(prior) <= 0))
							throw new JSONException("Invalid order book");
					}
					values.add(level);
				}
			}
			rows = Collections.unmodifiableList(values);
		}
	}

	/**
	 * One trade or book row. price and quantity stay as decimal strings so the order-book
	 * comparison is exact; at and id are zero for book rows.
	 */
	static final class Level {
		final String side;
		final String price;
		final String quantity;
		final long at;
		final long id;

		/**
		 * side must be exactly "buy" or "sell". Price and quantity must be positive decimal
		 * strings. For trades, time must be at least 1 and id at least 0; book rows read neither
		 * key.
		 */
		Level(JSONObject value, boolean trade) throws JSONException {
			side = text(value, "side", 4);
			if (!side.matches("buy|sell"))
				throw new JSONException("Invalid side");
			price = decimal(value.get("price"));
			quantity = decimal(value.get("quantity"));
			at = trade ? integer(value.get("time"), true) : 0L;
			id = trade ? integer(value.get("id"), false) : 0L;
			// A trade time above 8,640,000,000,000,000 is rejected even though integer would allow
			// values up to its own larger limit.
			if (at > 8_640_000_000_000_000L)
				throw new JSONException("Invalid trade time");
		}
	}

	/**
	 * Holds one spot ticker, checked against the id the caller asked for. Its identity fields are
	 * strings and price and change are doubles for display.
	 */
	static final class Quote {
		final JSONObject raw;
		final String id;
		final String symbol;
		final String pair;
		final String name;
		final double price;
		final double change;
		final String updated;
		final String window;

		/**
		 * name is optional. id, symbol and pair must describe the same market in the quote
		 * currency, and getString throws if either currency field is missing.
		 */
		Quote(JSONObject source, String expected) throws JSONException {
			raw = source;
			id = text(source, "id", 100);
			symbol = text(source, "symbol", 64);
			pair = text(source, "pair", 100);
			name = optional(source, "name", 240);
			// The id must equal the expected value and be built from the fixed exchange prefix,
			// the symbol and the quote currency. For symbol "ABC", that means "binance:ABCUSDT"
			// with pair "ABC/USDT".
			if (!id.equals(expected) || !id.equals("binance:" + symbol + "USDT")
					|| !pair.equals(symbol + "/USDT")
					|| !"USDT".equals(source.getString("priceCurrency"))
					|| !"USDT".equals(source.getString("volumeCurrency")))
				throw new JSONException("Wrong spot identity");
			price = number(source.get("price"), true);
			// price must be non-negative, while the 24-hour change may be negative but must be
			// finite.
			change = number(source.get("change24h"), false);
			updated = text(source, "updatedAt", 40);
			time(updated);
			window = optional(source, "windowStartAt", 40);
			// When a window start is given, it must be exactly 24 hours (86,400,000 ms) before
			// updatedAt. An absent or null window skips the check.
			if (!window.isEmpty() && time(updated) - time(window) != 86_400_000L)
				throw new JSONException("Wrong ticker window");
		}

		/**
		 * Treats the quote as delayed when updatedAt is in the future or more than 10 minutes
		 * (600,000 ms) older than the device clock. Any parse failure also counts as delayed
		 * rather than throwing.
		 */
		boolean delayed() {
			try {
				long now = System.currentTimeMillis();
				return now < time(updated) || now - time(updated) > 600_000L;
			} catch (JSONException error) {
				return true;
			}
		}
	}

	// ---------------------------- encoded state -------------------------------
	static final class State {
		/**
		 * Restored detail-screen state: account and session are either both empty or both valid
		 * identifiers, scroll is a bounded offset, and focus is a token accepted by validFocus.
		 */
		final String account;
		final String session;
		final double scroll;
		final String focus;

		State(String account, String session, double scroll, String focus) {
			this.account = account;
			this.session = session;
			this.scroll = scroll;
			this.focus = focus;
		}

		/**
		 * Requires exactly the four keys, so an extra or missing key fails. All four values must
		 * be strings, so even scroll arrives as text and is parsed only after the regex passes.
		 */
		static State parse(JSONObject value) throws JSONException {
			if (value == null || value.length() != 4)
				throw new JSONException("Invalid detail state");
			String account = text(value, "accountId", 64);
			String session = text(value, "sessionId", 22);
			String scroll = text(value, "scroll", 20);
			String focus = text(value, "focus", 90);
			// If either identifier is non-empty, both must be valid: an account of 3 to 64 word
			// characters and a session of "SES-" plus 18 uppercase hex digits. Two empty strings
			// skip this check.
			if (!account.isEmpty() || !session.isEmpty()) {
				if (!account.matches("[A-Za-z0-9_-]{3,64}") || !session.matches("SES-[A-F0-9]{18}"))
					throw new JSONException("Invalid identity");
			}
			// scroll allows up to eight integer digits with no leading zero and up to four
			// fraction digits. The regex already keeps it below 10^8, and the explicit cap lowers
			// the limit to 10,000,000, so "10000000" passes and "10000000.5" fails.
			if (!scroll.matches("(?:0|[1-9][0-9]{0,7})(?:\\.[0-9]{1,4})?")
					|| Double.parseDouble(scroll) > 10_000_000 || !validFocus(focus))
				throw new JSONException("Invalid restoration");
			return new State(account, session, Double.parseDouble(scroll), focus);
		}

		/**
		 * Restoration applies only when both identifiers equal the expected identity. Null gives
		 * false, and an anonymous state matches only an identity whose fields are also empty
		 * strings.
		 */
		boolean matches(NativeContactScreen.Identity expected) {
			return expected != null && account.equals(expected.account)
					&& session.equals(expected.session);
		}
	}

	// --------------------------- strict parser helpers ------------------------
	// ----------------------- and bounded display utilities --------------------
	static String localized(Object value, boolean zh) {
		// A plain string is returned unchanged and any other non-object value gives "". For a
		// bilingual object, the requested language is tried first, then English, then Chinese, so
		// {"zh":"甲"} read in English still yields "甲".
		if (value instanceof String)
			return (String) value;
		if (!(value instanceof JSONObject))
			return "";
		JSONObject object = (JSONObject) value;
		String text = object.optString(zh ? "zh" : "en");
		if (text.isEmpty())
			text = object.optString("en");
		return text.isEmpty() ? object.optString("zh") : text;
	}

	/**
	 * Accepts only absolute http or https URLs of at most 2,400 characters that have a host and no
	 * user-info part. Any parsing error, including a null argument, returns false instead of
	 * throwing.
	 */
	static boolean publicURL(String raw) {
		try {
			URI uri = new URI(raw);
			String host = uri.getHost();
			if (raw.length() > 2_400 || uri.getUserInfo() != null || host == null
					|| !"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme()))
				return false;
			host = host.toLowerCase(Locale.ROOT);
			return host.contains(".") && !host.matches(
					"localhost|.*\\.local|.*\\.localhost|127\\..*|0\\..*|10\\..*|192\\.168\\..*|169\\.254\\..*|172\\.(?:1[6-9]|2[0-9]|3[01])\\..*|.*:");
		} catch (Exception error) {
			return false;
		}
	}

	/**
	 * The key must exist, since get throws otherwise, and must hold a JSON string; a number or
	 * null fails. Length counts UTF-16 units, so a maximum of 10 admits ten BMP characters. Any
	 * embedded NUL character is rejected.
	 */
	static String text(JSONObject object, String name, int maximum) throws JSONException {
		Object value = object.get(name);
		if (!(value instanceof String) || ((String) value).length() > maximum
				|| ((String) value).codePoints().anyMatch(point -> point == 0))
			throw new JSONException("Invalid " + name);
		return (String) value;
	}

	/**
	 * Treats an absent key and JSON null the same, returning "", so callers cannot tell them
	 * apart. A present value gets the full text checks.
	 */
	static String optional(JSONObject object, String name, int maximum) throws JSONException {
		return !object.has(name) || object.isNull(name) ? "" : text(object, name, maximum);
	}

	/**
	 * Accepts any JSON number with an exact integral value from 0 (or 1 when positive is set) up
	 * to 2^53 − 1, the largest integer a double holds exactly. A value of 3.5 fails because its
	 * double and long forms differ, and so does any value beyond the long range.
	 */
	static long integer(Object value, boolean positive) throws JSONException {
		if (!(value instanceof Number))
			throw new JSONException("Expected integer");
		double value2 = ((Number) value).doubleValue();
		long output = ((Number) value).longValue();
		if (!Double.isFinite(value2) || value2 != output || output < (positive ? 1L : 0L)
				|| output > 9_007_199_254_740_991L)
			throw new JSONException("Invalid integer");
		return output;
	}

	/**
	 * Accepts any finite JSON number, and also rejects negatives when nonNegative is set. A
	 * numeric string such as "1.5" fails because only Number instances pass.
	 */
	static double number(Object value, boolean nonNegative) throws JSONException {
		if (!(value instanceof Number))
			throw new JSONException("Expected number");
		double output = ((Number) value).doubleValue();
		if (!Double.isFinite(output) || nonNegative && output < 0d)
			throw new JSONException("Invalid number");
		return output;
	}

	/**
	 * Accepts only a positive plain decimal string of at most 64 characters. "0.01" passes, while
	 * "0", "0.000", "-1", "1e3" and ".5" fail, as does a JSON number, which is not a String.
	 */
	static String decimal(Object value) throws JSONException {
		if (value instanceof String && ((String) value).matches("[0-9]+(?:\\.[0-9]+)?")
				&& ((String) value).length() <= 64 && new BigDecimal((String) value).signum() > 0)
			return (String) value;
		throw new JSONException("Invalid decimal");
	}

	/**
	 * Parses an ISO-8601 instant into epoch milliseconds and rejects anything before the epoch.
	 * "1970-01-01T00:00:00Z" gives 0 and passes. Any parse failure, including a null or empty
	 * string, is rethrown as JSONException so callers deal with a single exception type.
	 */
	static long time(String value) throws JSONException {
		try {
			long output = Instant.parse(value).toEpochMilli();
			if (output < 0L)
				throw new IllegalArgumentException();
			return output;
		} catch (RuntimeException error) {
			throw new JSONException("Invalid source time");
		}
	}
}
