if (!document.getElementById('injected-banner')) {
var banner = document.createElement('div');
banner.id = 'injected-banner';
banner.textContent = 'Script injected';
banner.style.cssText = 'position:fixed;bottom:0;left:0;right:0;padding:8px;background:#2e7d32;color:#fff;text-align:center;z-index:99999';
document.body.appendChild(banner);
}
